package com.dorlatra.stocktr;

/** The popup form of EventCalendarActivity. */
public class PopupEventActivity extends EventCalendarActivity {
}
