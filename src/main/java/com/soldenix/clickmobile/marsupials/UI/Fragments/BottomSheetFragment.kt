/*
 * Base class for a bottom sheet dialog that shows BottomSheetObject rows in a RecyclerView under a
 * title. The caller must call init with the rows, title and automation prefix before the view is
 * created, because init builds the adapter that onCreateView and loadData use. The fragment itself
 * is the click listener for every row. Each row is tagged with its position, and onClick maps that
 * tag back into objectList and passes the item to clickListner.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Automation
import com.soldenix.clickmobile.marsupials.Device.DeviceInfo
import com.soldenix.clickmobile.marsupials.R
import com.soldenix.clickmobile.marsupials.UI.BottomSheetListner
import com.soldenix.clickmobile.marsupials.UI.custom_views.IconTextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BottomSheetFragment : BottomSheetDialogFragment(), BottomSheetActionListner,View.OnClickListener {
    private lateinit var automationDesc: String
    private lateinit var title: String
    private lateinit var objectList: List<BottomSheetObject>
    private lateinit var  recyclerView: RecyclerView
    /**
     * Receives the tapped row in onClick; while this is null, taps on rows do nothing.
     */
    protected var clickListner: BottomSheetListner? = null
    private var titleTextView:TextView? = null
    protected var contentView: LinearLayout? = null
    /**
     * Created in init, so it is null until init runs; onCreateView and loadData dereference it
     * with !! and throw if init was skipped.
     */
    var mAdapter: Adapter? = null
    private val deviceInfo  = DeviceInfo()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Must run before onCreateView, which reads the lateinit title and objectList; if it is
     * skipped, that read throws.
     */
    fun init(objectList: List<BottomSheetObject>, title:String,automationDesc:String) {
        this.objectList = objectList
        this.title = title
        this.automationDesc = automationDesc
        mAdapter = Adapter(this@BottomSheetFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView =
            inflater.inflate(R.layout.bottomsheet_fragment, container, false) as LinearLayout
        recyclerView = contentView!!.findViewById(R.id.recyclerView)
        titleTextView = contentView!!.findViewById(R.id.titletext)
        titleTextView!!.text = title
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = mAdapter
        // The peek height is set once the dialog is shown, because only then do the sheet
        // container and the measured title exist.
        dialog?.setOnShowListener { dialog ->
            if (activity != null) {
                val bottomSheetDialog = dialog as BottomSheetDialog
                val bottomSheetInternal =
                    bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
                if (bottomSheetInternal != null) {
                    // Peek at as many whole rows as fit in 60% of the screen, minus part of the last one
                    var rowsVisible: Float
                    val screenHeight = (deviceInfo.getScreenSize().height)*0.60f
                    val rowHeight = resources.getDimension(R.dimen.bottom_sheet_item_layout_height)
                    // Falls back to 0 if the title view is missing.
                    val titleHeight = titleTextView?.getMeasuredHeight() ?: 0
                    // Example: 60% of a 2000 px screen is 1200. With a 60 px title and 100 px
                    // rows, 1140 / 100 truncates to 11, and minus 0.8 gives 10.2 rows. The peek is
                    // then 10.2 * 100 + 60 = 1080 px.
                    rowsVisible = ((screenHeight - titleHeight)/rowHeight).toInt()-0.8f
                    val heightDisplayed = (rowsVisible * rowHeight) + titleHeight
                    val behavior = BottomSheetBehavior.from(bottomSheetInternal)
                    behavior.peekHeight = heightDisplayed.toInt()
                }
            }
        }
        loadData()
        return contentView
    }


    override fun onDestroyView() {
        // Dismisses the dialog whenever its view is torn down; the state-loss variant does not
        // throw if the state was already saved.
        dismissAllowingStateLoss()
        super.onDestroyView()
    }

    override fun onHide() {
        dismissAllowingStateLoss()
    }

    /**
     * Empties and refreshes the list before handing objectList to the adapter, whose setItems
     * refreshes it again.
     */
    private fun loadData() {
        mAdapter!!.clear()
        mAdapter!!.notifyDataSetChanged()
        mAdapter!!.setItems(objectList)
    }

    /**
     * Takes one listener that is shared by every row; the fragment passes itself.
     */
    inner class Adapter(mClickListener: View.OnClickListener) :
        RecyclerView.Adapter<Adapter.ViewHolder>() {
        internal var mClickListener: View.OnClickListener = mClickListener
        /**
         * Starts empty, so getItemCount returns 0 until setItems runs.
         */
        internal var actionList: List<BottomSheetObject> = ArrayList<BottomSheetObject>()


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var iconTextView: IconTextView = itemView.findViewById(R.id.icontext)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.bottomsheet_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val name = actionList[position].name
            holder.iconTextView.setText(name)
            // The text colour is reset to black on every bind because holders are recycled;
            // without the reset, a textTint from an earlier row could stay on this one.
            holder.iconTextView.setTextColor(Color.BLACK)
            // The position stored here is what onClick reads to find the row.
            holder.iconTextView.setTag(position)
            holder.iconTextView.setOnClickListener(mClickListener)
            holder.iconTextView.setIconDrawable(actionList[position].imageDrawable)
            holder.iconTextView.setEnable(actionList[position].isEnable)
            // This comes after setOnClickListener, which makes a view clickable, so disabled rows
            // end up not clickable.
            holder.iconTextView.setClickable(actionList[position].isEnable)
            // A value of -1 means no tint; any other value is applied.
            if (actionList[position].iconTint != -1) {
                holder.iconTextView.setIconTint(actionList[position].iconTint)
            }
            if (actionList[position].textTint != -1){
                holder.iconTextView.setTextColor(actionList[position].textTint)
            }
            holder.iconTextView.setBackground(
                resources.getDrawable(
                   R.drawable.selector_bottomsheet_item,null
                )
            )
            holder.iconTextView.setIconTextSpace(
                resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icon_text_space)
            )
            // The label is the prefix from init joined to the row name; for example, prefix menu_
            // and name Edit give menu_Edit.
            Automation.setDescription(holder.iconTextView, automationDesc + name)
        }

        override fun getItemCount(): Int {
            return actionList.size
        }

        /**
         * Keeps a reference to the given list, not a copy, so adapter positions match the indices
         * into objectList that onClick uses.
         */
        internal fun setItems(actionList: List<BottomSheetObject>) {
            this.actionList = actionList
            notifyDataSetChanged()
        }

        fun clear() {
            // Assigns a new empty list and leaves the list passed to setItems unchanged.
            actionList = ArrayList()
        }


    }

    override fun onClick(v: View) {
        if (clickListner != null) {
            // The tag is the bound position and indexes objectList, the same list the adapter
            // shows, so the tapped row and the reported item agree.
            clickListner!!.onItemClick(objectList[v.getTag() as Int])
        }
    }
}
