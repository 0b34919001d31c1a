package com.soldenix.clickmobile.marsupials.UI.Fragments;

/**
 * Home screen (screen "Home" of Application/UI): the main screen modules, each opening the list of
 * its business objects.
 */
public class HomeFragment extends MainScreenFragment {
}
