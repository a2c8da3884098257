package com.dorlatra.stocktr;

/** The popup form of EditPortfolios. */
public class PopupEditPortfolios extends EditPortfolios {
}
