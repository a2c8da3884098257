package data;

import java.lang.reflect.Field;

import util.json.JSONObject;

public class Trade {

	public String symbol;
	
	public Double price;
	
	public Double quantity;
	
	public String actType;
	
	public Double commision;
	
	public Double pl;
	
	public String date;
	
	public String notes;
	
	public Trade(JSONObject json) {

		// A value that fails to parse is logged and leaves the field null. Every non-Double field
		// here is a String.
		Field[] fields = this.getClass().getDeclaredFields();

		for (final Field f : fields) {
			try {
				if (json.has(f.getName())) {

					String val = json.getString(f.getName());
					if (f.getType() == Double.class) {
						f.set(this, Double.parseDouble(val));
					} else {
						f.set(this, val);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public Trade() {
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSON() {
		// Null fields throw inside the try and are left out of the result.
		Field[] fields = this.getClass().getDeclaredFields();

		JSONObject json = new JSONObject();

		for (final Field f : fields) {
			try {
				Object val = f.get(this);

				json.put(f.getName(), val.toString());
			} catch (Exception _e) {
			}
		}

		return json;
	}
	
	/**
	 * Applies this trade to the holding in place and sets pl only when the trade reduces a
	 * position. actType must be non-null, and anything but "sell", in any case, counts as a buy.
	 * Example: 100 long at 10 plus a buy of 50 at 13 gives 150 at (1000 + 650) / 150 = 11.
	 */
	public void calculatePL(Stock stock){
		if(stock==null) return;
		
		double heldQty=stock.quantity;
		double tradeQty=quantity;
		
		if("sell".equals(actType.toLowerCase())) tradeQty=-tradeQty;
		
        Double heldPrice=stock.avgPrice;
        Double tradePrice=price;
        
        if(heldQty>0){ //long
        	
        	if(tradeQty>0){ //buy more then recalculate cost
        		
        		stock.quantity+=tradeQty;
        		
        		stock.avgPrice=(heldPrice*heldQty+tradePrice*tradeQty)/stock.quantity;
        		
        	}else if(tradeQty<0){ //sell holdings
        		
        		stock.quantity+=tradeQty;
        		
        		// Reaching exactly zero keeps the old average price.
        		if(stock.quantity>0){
        			
        		}else if(stock.quantity<0){ //sell all long position and create short position
        			stock.avgPrice=tradePrice;
        			
        			// Only the heldQty shares actually closed are realised. Example: 100 long at 10
        			// sold as 150 at 12 leaves 50 short at 12, and pl = 2 × 100 = 200.
        			tradeQty=-heldQty;
        		}
        		
        		// tradeQty is negative here, so this is (sell price - cost) × shares sold. Selling 40 at
        		// 12 against a cost of 10 gives 80.
        		pl=-(tradePrice-heldPrice)*tradeQty;
        	}
        	
        }else if(heldQty<0){
        	
        	if(tradeQty<0){ // short more then calculte cost
        		
        		stock.quantity+=tradeQty;
        		
        		stock.avgPrice=(heldPrice*heldQty+tradePrice*tradeQty)/stock.quantity;
        		
        	}else if(tradeQty>0){ //cover holdings
        		
        		stock.quantity+=tradeQty;
        		
        		if(stock.quantity<0){
        			
        		}else if(stock.quantity>0){ //cover all short position and create long position
        			stock.avgPrice=tradePrice;
        			tradeQty=-heldQty;
        		}
        		
        		// Covering 30 short at 18 against 20 gives -(18 - 20) × 30 = 60.
        		pl=-(tradePrice-heldPrice)*tradeQty;
        	}
        	
        }else{
        	// A flat holding opens at the trade's quantity and price with nothing realised.
        	pl=0.0;
        	stock.quantity=tradeQty;
        	stock.avgPrice=tradePrice;
        }
        
       
	}
}
