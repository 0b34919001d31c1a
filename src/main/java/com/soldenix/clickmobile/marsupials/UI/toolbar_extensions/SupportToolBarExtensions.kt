package com.soldenix.clickmobile.marsupials.UI.toolbar_extensions

interface SupportToolBarExtensions {
    /**
     * Sets the toolbar subtitle text and its content description
     */
    fun setSubTitleText(text: String, contentDescription: String)

    fun setExtensionVisibility(extension: ToolBarExtension, visible: Boolean)

    fun attachExtension(extension: ToolBarExtension)

    fun detachExtension(extension: ToolBarExtension)
}
