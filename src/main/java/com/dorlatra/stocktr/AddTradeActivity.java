/*
 * Reads the ticker and target portfolio from the intent. It fills in the price with the stock's
 * last quote and the date with today's date. On save it checks the quantity and price, builds a
 * Trade from the form and hands it to the portfolio, then finishes with RESULT_OK so the caller
 * knows a trade was added.
 */
package com.dorlatra.stocktr;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlatra.stocktracker.R;

import data.DataModel;
import data.Portfolio;
import data.Stock;
import data.Trade;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records a trade of "ticker" in the portfolio named by the "portfolio" extra, or in the current
 * list when there is none. The trade updates the holding's quantity and average price
 * (Trade.calculatePL) and the lists are saved.
 */
public class AddTradeActivity extends BaseActivity {
    private String tick;
    private Portfolio portfolio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trade);
        tick = getIntent().getStringExtra("ticker");
        String name = getIntent().getStringExtra("portfolio");
        portfolio = name == null ? DataModel.getDataModel().getCurList() : DataModel.getDataModel().getPortfolioByName(name);
        setTitle(tick + " - " + portfolio.name);

        Spinner action = (Spinner) findViewById(R.id.tradeAction);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.trade_action, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        action.setAdapter(adapter);
        ((EditText) findViewById(R.id.txtPrice)).setText(Stock.getStock(tick).last);
        ((EditText) findViewById(R.id.txtDate)).setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
    }

    public void onSave(View v) {
        EditText txtQuantity = (EditText) findViewById(R.id.txtQuantity);
        EditText txtPrice = (EditText) findViewById(R.id.txtPrice);
        for (EditText field : new EditText[]{txtQuantity, txtPrice}) {
            // Only emptiness is checked here; the first empty field gets the error and the focus,
            // and nothing is saved.
            if (field.getText().length() == 0) {
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return;
            }
        }
        Trade trade = new Trade();
        trade.symbol = tick;
        // Spinner position 0 means buy and every other position means sell, so buy must stay the
        // first entry of trade_action.
        trade.actType = ((Spinner) findViewById(R.id.tradeAction)).getSelectedItemPosition() == 0 ? "buy" : "sell";
        trade.quantity = Double.parseDouble(txtQuantity.getText().toString());
        trade.price = Double.parseDouble(txtPrice.getText().toString());
        // The date is stored as the typed text, in the MM/dd/yyyy form it was filled in with
        // unless the user changed it.
        trade.date = ((EditText) findViewById(R.id.txtDate)).getText().toString();
        portfolio.addTrade(trade);
        setResult(RESULT_OK);
        finish();
    }
}
