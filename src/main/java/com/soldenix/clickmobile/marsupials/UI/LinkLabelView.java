/*
 * A LabelView shown as an underlined, clickable link that stores a uri and a relevantProperty
 * string; enabling or disabling swaps between the link style and its disabled style.
 */
package com.soldenix.clickmobile.marsupials.UI;

import android.content.Context;
import android.graphics.Paint;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import com.soldenix.clickmobile.marsupials.R;

public class LinkLabelView extends LabelView {
    private String uri;
    private String relevantProperty;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public LinkLabelView(Context context)
    {
        super(context);
        this.init();
    }

    public LinkLabelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.init();
    }

    public LinkLabelView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public void setRelevantProperty(String relProp){
        relevantProperty= relProp;
    }

    public String getRelevantProperty(){
        return relevantProperty;
    }

    private void init()
    {
        // The underline is ORed into the current paint flags, so other flags already set stay in
        // place.
        this.setTextAppearance(R.style.propertyTextLink);
        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.setPaintFlags(this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        if(!enabled){
            this.setTextAppearance(R.style.propertyTextLinkDisabled);
        }
        else{
            this.setTextAppearance(R.style.propertyTextLink);
        }
    }

    /**
     * Returns the text between the first '[' and the first ']' of relevantProperty, or "" when
     * nothing lies between them: "Order[Status]" gives "Status" and "A[]" gives "".
     * relevantProperty must be set and contain a '[' before a ']'.
     */
    public String extractRelevantProperty(){
        String value = "";
        String data = relevantProperty.substring(relevantProperty.indexOf("[") + 1, relevantProperty.indexOf("]"));
        if (data != null && !data.isEmpty()){
            value = data;
        }
        return value;
    }
}
