package com.dorlatra.stocktr;

/** The popup form of ImportGoogle. */
public class PopupImportGoogle extends ImportGoogle {
}
