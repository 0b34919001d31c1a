package com.soldenix.clickmobile.marsupials.UI;

/**
 * Screen layers
 */
public class Layers {

}
