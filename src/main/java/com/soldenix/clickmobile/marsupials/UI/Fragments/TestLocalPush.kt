/*
 * Debug screen for local notifications. It lists stored local message states from the user
 * database and lets the tester create, delete or delay-send a message of the class picked from
 * msgClasses. Tapping a row re-sends that stored message by loading its saved class name. Every
 * database access opens a new DAL on the USER database and closes it right away. Each create or
 * delete is followed by refreshMessagesList, so the adapter shows the current table.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.soldenix.clickmobile.marsupials.Database.DAL
import com.soldenix.clickmobile.marsupials.Logs.LogManager
import com.soldenix.clickmobile.marsupials.Notifications.LocalMessageState
import com.soldenix.clickmobile.marsupials.Notifications.LocalPush
import com.soldenix.clickmobile.marsupials.Notifications.messages.ExampleLocalMessage
import com.soldenix.clickmobile.marsupials.R

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class TestLocalPush : Fragment() {

    companion object {
        private const val TAG = "TestLocalPush"
    }

    private lateinit var recyclerView: RecyclerView

    /**
     * Created with the fragment so that its listener can be set in onCreateView; each
     * refreshMessagesList call replaces its data.
     */
    val messagesAdapter: MessagesAdapter = MessagesAdapter()

    // Add any new message classes you wish to reflect with. Remember to use the "{class}::class.java" notation.
    var msgClasses = arrayOf(ExampleLocalMessage::class.java)

    private lateinit var messageDelaySeconds: EditText
    private lateinit var messageDeleteId: EditText
    private lateinit var messageClassesPicker: Spinner

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_test_local_push, container, false)

        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = messagesAdapter

        messagesAdapter.listener = object :
            MessagesAdapterListener {
            override fun onMessageClicked(messageState: LocalMessageState) {
                try {
                    // The stored class name is loaded and cast unchecked to ExampleLocalMessage. A
                    // name that does not resolve, or a class without a no-argument constructor,
                    // throws here and ends in the toast below, so nothing is sent.
                    val clazz = Class.forName(messageState.className) as Class<ExampleLocalMessage>
                    val msg: ExampleLocalMessage = clazz.newInstance()
                    msg.restoreState(messageState)
                    LocalPush.sendNotification(msg)

                } catch (e: Exception) {
                    Toast.makeText(context, "reflect message failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }

        messageDelaySeconds = view.findViewById(R.id.send_message_delay)
        messageDeleteId = view.findViewById(R.id.message_delete_id)
        messageClassesPicker = view.findViewById(R.id.message_class_picker)

        val classesNamesAdapter: ArrayAdapter<String> =
            ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item)

        // Names are added in msgClasses order, so spinner position N maps to msgClasses[N]. The
        // send and create handlers rely on that index match.
        for (clazz in msgClasses) {
            classesNamesAdapter.add(clazz.simpleName)
        }

        messageClassesPicker.adapter = classesNamesAdapter

        view.findViewById<View>(R.id.send_msg).setOnClickListener {
            var msg: ExampleLocalMessage = msgClasses[messageClassesPicker.selectedItemPosition].newInstance()
            // The send is posted on the EditText's handler. For example, typing 5 gives 5000 ms,
            // while empty or unparsable text sends at once. The message instance is built at click
            // time, not when the delay ends.
            messageDelaySeconds.postDelayed({
                LocalPush.sendNotification(msg)
            }, getDelay())
        }

        view.findViewById<View>(R.id.create_new_message).setOnClickListener {
            var msg: ExampleLocalMessage = msgClasses[messageClassesPicker.selectedItemPosition].newInstance()

            // The saved state of a brand-new instance is what gets stored, and the list is then
            // reloaded from the database.
            val dal = DAL(DAL.DBType.USER)
            dal.addLocalMessage(msg.saveState())
            dal.close()

            refreshMessagesList()
        }

        view.findViewById<View>(R.id.delete_message).setOnClickListener {
            try {
                // Empty or non-numeric input throws here and is shown as a toast, leaving the
                // database untouched.
                val id = Integer.valueOf(messageDeleteId.text.toString())
                val dal = DAL(DAL.DBType.USER)
                dal.removeLocalMessage(id)
                dal.close()

                refreshMessagesList()
            } catch (e: Exception) {
                Toast.makeText(context, "error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        refreshMessagesList()

        return view
    }

    /**
     * Converts the seconds field to milliseconds. Empty text gives 0. Text that is not a whole
     * number is logged and also gives 0; for example, "2" gives 2000 and "2.5" gives 0.
     */
    private fun getDelay(): Long {
        try {
            val text = messageDelaySeconds.text.toString()

            if (text.isEmpty()) return 0

            return TimeUnit.SECONDS.toMillis(text.toLong())
        } catch (e: Exception) {
            LogManager.getLogManager()
                .WriteLog(TAG, LogManager.LogLevel.error, "error while parsing delay seconds: ${e.message}")

            return 0
        }
    }

    private fun refreshMessagesList() {
        val dal = DAL(DAL.DBType.USER)
        // setData takes an ArrayList, so the cast passes only when localMessages returns one at
        // runtime.
        messagesAdapter.setData(dal.localMessages as ArrayList<LocalMessageState>)
        dal.close()
    }
}
