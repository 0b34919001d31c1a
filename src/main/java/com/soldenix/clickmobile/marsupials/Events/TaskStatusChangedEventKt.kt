package com.soldenix.clickmobile.marsupials.Events
