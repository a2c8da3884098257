/*
 * Holds a named list of stocks plus cash and trades, and keeps a second list, sortedStocks, that
 * the UI indexes when a sort column is chosen in DataModel. Objects are built from stored JSON and
 * written back with toJSONO, or with toServerJSON for the server, and setAccountData can rebuild
 * the stocks from account data. Most methods that change the list mark it dirty, rebuild or extend
 * sortedStocks and reset sortedTime. Reads by index then go through getStock(int), which chooses
 * between insertion order and the cached sorted order.
 */
package data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import util.json.JSONArray;
import util.json.JSONObject;

public class Portfolio {
	public List<Stock> stocks = new ArrayList<Stock>();
	/**
	 * Holds the same Stock objects as stocks, possibly reordered; getStockSorted rebuilds it when
	 * its size differs from stocks.
	 */
	public List<Stock> sortedStocks = new ArrayList<Stock>();
	public List<Trade> trades = new ArrayList<Trade>();
	public String name;
	/**
	 * A value of -1 means unset; toServerJSON writes wid only when it is positive.
	 */
	public Integer wid = -1;
	public Integer position = 0;

	public Double cash = 0.0;
	public Boolean isAlert = false;
	public Boolean editable = true;
	public Boolean notClickable = false;
	public Boolean notTradable = false;
	private Boolean dirty = false;

	public Portfolio(String n) {
		name = n;
	}

	/**
	 * editable starts true, so every portfolio built here ends up non-editable, and getStock(int)
	 * returns its stocks in insertion order.
	 */
	public Portfolio(String n, Boolean ia) {
		name = n;
		isAlert = ia;
		if (editable)
			editable = false;
	}

	public Portfolio(JSONObject o) {
		name = o.getString("name");
		cash = o.getDouble("cash");
		editable = o.getBoolean("editable");
		// Stock lists are read from "stocks" first, then "ticks"; each entry may be a JSON object
		// or a plain symbol string.
		JSONArray a = o.has("stocks") ? o.getJSONArray("stocks") : o
				.has("ticks") ? o.getJSONArray("ticks") : null;
		List l = a.getArray();
		for (Object entry : l) {
			if (entry instanceof JSONObject)
				stocks.add(new Stock((JSONObject) entry));
			else if (entry instanceof String)
				stocks.add(new Stock((String) entry));
		}

		if (o.has("wid"))
			wid = o.getInt("wid");
		sortedStocks.addAll(stocks);

		if (o.has("trades")) {
			JSONArray tradeArr = o.getJSONArray("trades");
			for (Object tradeObj : tradeArr.getArray()) {
				trades.add(new Trade((JSONObject) tradeObj));
			}
		}
	}

	public Boolean isDirty() {
		return dirty;
	}

	public void setDirty(Boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * Returns true as soon as one stock has a nonzero quantity; an empty list gives false.
	 */
	public Boolean isPortfolio() {
		for (Stock s : stocks) {
			if (s.quantity != 0)
				return true;
		}
		return false;
	}

	public JSONObject toServerJSON() {
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("cash", cash.toString());
		if (wid > 0)
			o.put("wid", wid);
		o.put("editable", "true");

		JSONArray a = new JSONArray();
		// The flag is computed once and passed to every stock, so all entries are serialized the
		// same way.
		Boolean pf = isPortfolio();
		for (Stock s : stocks) {
			a.put(s.toServerJSON(pf));
		}
		o.put("ticks", a);
		return o;
	}

	public JSONObject toJSONO() {
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("cash", cash.toString());
		o.put("editable", "" + editable);

		JSONArray a = new JSONArray();
		for (Stock s : stocks) {
			a.put(s.toJSON2());
		}
		o.put("stocks", a);

		a = new JSONArray();
		for (Trade t : trades) {
			a.put(t.toJSON());
		}
		o.put("trades", a);
		return o;
	}

	public List<Portfolio> split() {

		List<Portfolio> l = new ArrayList<Portfolio>();
		// Pages are filled 50 stocks at a time, rounding up: 120 stocks give 3 portfolios, name-0
		// to name-2, holding 50, 50 and 20 stocks.
		int pages = stocks.size() / 50;
		if (stocks.size() % 50 != 0)
			pages++;

		for (int i = 0; i < pages; i++) {
			Portfolio p = new Portfolio(name + "-" + i);
			l.add(p);
			int start = i * 50;
			int end = start + 50;
			for (int j = start; j < end && j < stocks.size(); j++) {
				p.addStock(stocks.get(j));
			}

		}

		return l;
	}

	public void setAccountData(JSONObject o) {

		stocks.clear();
		// The stock list is already cleared, so if "positions" is absent the method returns with
		// an empty list and reads no orders.
		cash = o.has("availableCash") ? o.getDouble("availableCash") : 0;

		if (!o.has("positions"))
			return;
		// A symbol-only row labels the section that follows it.
		Stock m = new Stock();
		m.symbol = "- Positions";
		stocks.add(m);

		List<JSONObject> l = o.getJSONArray("positions").getArray();

		for (JSONObject jo : l) {
			Stock s = new Stock();
			s.symbol = jo.getString("symbol");
			s.quantity = jo.getDouble("quantity");
			try {
				// The average price is cost basis divided by quantity: a cost basis of 1500 over
				// 10 shares gives 150; if reading fails, it falls back to 0.0.
				s.avgPrice = jo.has("costbasis") ? jo.getDouble("costbasis") / s.quantity
						: 0.0;
			} catch (Exception e) {
				s.avgPrice = 0.0;
			}
			// Any quantity that is not positive, including zero, is labelled SELL.
			s.tradeAction = (s.quantity > 0) ? "BUY" : "SELL";
			stocks.add(s);
		}

		if (o.has("orders")) {

			m = new Stock();
			m.symbol = "- Open Orders";
			stocks.add(m);

			l = o.getJSONArray("orders").getArray();

			for (JSONObject jo : l) {
				String status = jo.getString("orderStatus");
				// Only OPEN and PENDING orders are listed, and each one takes its symbol,
				// quantity, action and limit price from its first leg only.
				if (!"OPEN".equals(status) && !"PENDING".equals(status))
					continue;
				Stock s = new Stock();
				s.orderNumber = jo.getString("orderNumber");
				JSONObject ol = (JSONObject) jo.getJSONArray("orderLegs").get(0);
				s.symbol = ol.getString("symbol");
				s.quantity = ol.getDouble("orderedQuantity");
				s.tradeAction = ol.getString("action");
				s.avgPrice = ol.getJSONObject("priceInfo").getDouble(
						"limitPrice");
				stocks.add(s);
			}

		}
	}

	public void clear() {
		stocks.clear();
	}

	public List<String> getStockList() {
		List<Stock> l = getStocks();
		List<String> sl = new ArrayList<String>();
		for (Stock s : l)
			sl.add(s.symbol);
		return sl;
	}

	public List<Stock> getStocks() {
		return stocks;
	}

	public void setStocks(List<Stock> l) {
		stocks = l;
		sortedStocks.clear();
		sortedStocks.addAll(l);
		sortedTime = "";
		setDirty(true);
	}

	public void removeStock(int i) {
		// The index i refers to the display order, so the stock is resolved as getStock(i) shows it.
		if (stocks.size() != sortedStocks.size()) {
			sortedStocks.clear();
			sortedStocks.addAll(stocks);
		}
		if (i >= sortedStocks.size())
			return;

		Stock s = getStock(i);
		stocks.remove(s);
		// sortedStocks is rebuilt and sortedTime reset, so the next sorted read sorts the list
		// again.
		sortedStocks.clear();
		sortedStocks.addAll(stocks);
		sortedTime = "";

		setDirty(true);
		DataModel.save();
	}

	public void setStockStringList(List<String> l) {
		List<Stock> ls = new ArrayList<Stock>();
		for (String s : l) {
			// Symbols already present keep their existing Stock objects and data; only new symbols
			// get fresh ones.
			Stock st = getStock(s);
			if (st == null)
				st = new Stock(s);
			ls.add(st);
		}
		stocks = ls;
		sortedStocks.clear();
		sortedStocks.addAll(stocks);
		sortedTime = "";
		setDirty(true);
		DataModel.save();
	}

	public void setStockList(List<Stock> l) {
		// The caller's list is copied, so later changes to it do not affect this portfolio.
		List<Stock> ls = new ArrayList<Stock>();
		for (Stock s : l) {
			ls.add(s);
		}
		setStocks(ls);
		DataModel.save();
	}

	public void setTrades(List<Trade> trades) {
		this.trades = trades;
	}

	public List<Trade> getTrades() {
		return trades;
	}

	public void addTrade(Trade t) {
		trades.add(t);
		// A trade for an unknown symbol adds that stock, so calculatePL always gets a Stock.
		Stock s = getStock(t.symbol);
		if (s == null) {
			s = new Stock(t.symbol);
			stocks.add(s);
		}
		setDirty(true);
		t.calculatePL(s);
		DataModel.save();
	}

	public Portfolio addStock(Stock stock) {
		if (getStock(stock.symbol) == null) {
			stocks.add(stock);
			sortedStocks.add(stock);
			sortedTime = "";
		}
		setDirty(true);
		return this;
	}

	public Portfolio addStock(Stock stock, Boolean alert) {
		// No duplicate check and no sortedStocks update here; getStockSorted picks up the size
		// mismatch and rebuilds.
		stocks.add(stock);
		setDirty(true);
		return this;
	}

	public Portfolio addStock(String stockString) {
		if (getStock(stockString) != null)
			return this;
		Stock stock = new Stock(stockString);
		stocks.add(stock);
		sortedStocks.add(stock);
		sortedTime = "";
		setDirty(true);
		return this;
	}

	public Portfolio addStock(String stockString, String name) {
		if (getStock(stockString) != null)
			return this;
		Stock stock = new Stock(stockString);
		stock.name = name;
		// The new stock goes to the front of stocks but to the end of sortedStocks.
		stocks.add(0, stock);
		sortedStocks.add(stock);
		sortedTime = "";
		setDirty(true);
		return this;
	}

	public Stock getStock(String s) {
		for (Stock t : stocks) {
			if (t.symbol.equals(s))
				return t;
		}
		return null;
	}

	/**
	 * Holds the DataModel sortTime value used for the last sort; sorting runs again only when that
	 * value changes or this is reset.
	 */
	String sortedTime = "";

	public Stock getStockSorted(int idx) {
		String time = DataModel.getDataModel().getAttr("sortTime");
		String si = DataModel.getDataModel().getAttr("sortItem");
		// sortItem 0 means unsorted; its sign sets the direction and its absolute value the
		// column, so -2 sorts by last price ascending.
		Integer sii = Integer.parseInt(si == null ? "0" : si);
		if (sii == 0)
			return stocks.get(idx);
		if (stocks.size() != sortedStocks.size()) {
			sortedStocks.clear();
			sortedStocks.addAll(stocks);
			sortedTime = "";
		}
		if (sortedTime.equals(time))
			return sortedStocks.get(idx);

		sortedTime = time;
		Collections.sort(sortedStocks, new Comparator<Stock>() {
			@Override
			public int compare(Stock s1, Stock s2) {

				// non-negative sort item orders descending, negative ascending
				Stock st1, st2;
				if (sii >= 0) {
					st1 = s2;
					st2 = s1;
				} else {
					st1 = s1;
					st2 = s2;
				}

				// Values come from the Stock returned by Stock.getStock for each symbol, not from
				// the list entries themselves.
				Stock stock1 = Stock.getStock(st1.symbol);

				Stock stock2 = Stock.getStock(st2.symbol);

				Double dval1 = 0.0;
				Double dval2 = 0.0;

				switch (Math.abs(sii)) {

				case 1:// symbol
					return stock1.symbol.compareTo(stock2.symbol);

				case 2: // last price
					try {
						dval1 = Double.parseDouble(stock1.last);
					} catch (Exception e) {
						// A value that cannot be parsed counts as -10000, which puts it last in a
						// descending sort.
						dval1 = -10000.0;
					}
					try {
						dval2 = Double.parseDouble(stock2.last);
					} catch (Exception e) {
						dval2 = -10000.0;
					}
					return dval1.compareTo(dval2);

				case 3: // change
					try {
						dval1 = Double.parseDouble(stock1.change);
					} catch (Exception e) {
						dval1 = -10000.0;
					}
					try {
						dval2 = Double.parseDouble(stock2.change);
					} catch (Exception e) {
						dval2 = -10000.0;
					}
					return dval1.compareTo(dval2);

				case 4: // change %
					try {
						dval1 = Double
								.parseDouble(stock1.changePct.replaceAll("%",
										""));
					} catch (Exception e) {
						dval1 = -10000.0;
					}
					try {
						dval2 = Double
								.parseDouble(stock2.changePct.replaceAll("%",
										""));
					} catch (Exception e) {
						dval2 = -10000.0;
					}
					return dval1.compareTo(dval2);
				}
				// Any column number other than 1 to 4 leaves every pair equal, so the order does
				// not change.
				return 0;
			}
		});

		return sortedStocks.get(idx);
	}

	public Stock getStock(int idx) {
		// Out-of-range indexes return null instead of throwing.
		if (idx < 0 || idx >= stocks.size())
			return null;

		if (!editable || isAlert)
			return stocks.get(idx);

		return getStockSorted(idx);
	}

	public double getCostBase() {
		double cost = 0.0;
		for (Stock s : getStocks()) {
			// Each of these totals is a plain sum of the per-stock values over the whole list; an
			// empty portfolio gives 0.
			cost += s.getCost();
		}
		return cost;
	}

	public double getMktValue() {
		double mktValue = 0.0;
		for (Stock s : getStocks()) {
			mktValue += s.getMktValue();
		}
		return mktValue;
	}

	public double getUPL() {
		double upl = 0.0;
		for (Stock s : getStocks()) {
			upl += s.getUPL();
		}
		return upl;
	}

	public double getDayUPL() {
		double dupl = 0.0;
		for (Stock s : getStocks()) {
			dupl += s.getDaysUPL();
		}
		return dupl;
	}

	// Margin is the sum of absolute market values less the net market value
	// plus cash, never below zero.
	public double getMargin() {
		double shortTotal = 0.0;
		for (Stock s : getStocks()) {
			shortTotal += Math.abs(s.getMktValue());
		}
		// For stock values of +1000 and -400 with 200 cash, the absolute total 1400 minus (600 +
		// 200) gives a margin of 600.
		double margin = shortTotal - (getMktValue() + cash);
		return margin < 0 ? 0.0 : margin;
	}

}
