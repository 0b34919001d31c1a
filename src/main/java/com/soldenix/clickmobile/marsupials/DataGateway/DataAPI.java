/*
 * Declares an empty public class with no members.
 */
package com.soldenix.clickmobile.marsupials.DataGateway;

public class DataAPI {

}
