/*
 * Lets the user spin a wheel of store names and opens the chosen store's page in WebViewActivity.
 * The stores table feeds the wheel through LocatorAdapter, which shows column 0 of each row. The
 * GoToLocator action in the action bar reads the wheel's current position. It then passes that
 * row's URL and name to WebViewActivity as its URL and title extras.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.ui.embee_pay.R;

public class StoreLocator extends WelneBexActivity {

	private WheelView wheel;
	private LocatorAdapter wheelAdapter;
	// Each entry: display name, page url
	private String[][] stores=new String[][]{
			{"Search All Locations","http://www.apparel-shop.example/store_locator.php"},
			{"Las Vegas","http://www.apparel-shop.example/stores/vegas/"},
			{"Seal Beach","http://www.apparel-shop.example/stores/seal-beach/"},
			{"Miami","http://www.apparel-shop.example/stores/miami/"},
			{"New Jersey","http://www.apparel-shop.example/stores/new-jersey/"},
			{"Atlanta","http://www.apparel-shop.example/stores/atlanta/"},
			{"Camarillo","http://www.apparel-shop.example/stores/camarillo/"},
			{"Huntington Station","http://www.apparel-shop.example/stores/huntington-station/"},
			{"Wayne","http://www.apparel-shop.example/stores/wayne-nj/"},
			{"Willow Grove","http://www.apparel-shop.example/stores/willowgrove/"},
			{"Shanghai","http://www.apparel-shop.example/stores/shanghai"},
			{"Moscow (Erevan Plaza)","http://www.apparel-shop.example/stores/moscow/erevan-plaza/"},
			{"Moscow (Metropolis)","http://www.apparel-shop.example/stores/moscow/metropolis"},
			{"Moscow (Atrium Mall)","http://www.apparel-shop.example/stores/moscow/Atrium-Mall/"},
			{"Hong Kong","http://www.apparel-shop.example/stores/hong-kong/"},
			{"Johannesburg","http://www.apparel-shop.example/stores/johannesburg"},
			{"Kyiv","http://www.apparel-shop.example/stores/kyiv"},
			{"Taiwan (Taipei City)","http://www.apparel-shop.example/stores/taiwan2"},
			{"Taiwan","http://www.apparel-shop.example/stores/taiwan"},
			{"China (Wuhan)","http://www.apparel-shop.example/stores/wuhan"},
			{"China (Beijing)","http://www.apparel-shop.example/stores/beijing"},
			{"Singapore","http://www.apparel-shop.example/stores/singapore"}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_locator);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Shop Locator");
		addShopButton(actionBar);
		actionBar.addAction(new GoToLocator(this));
		setHomeAction(actionBar);

		wheel = (WheelView)findViewById(R.id.wheelView);
		wheelAdapter = new LocatorAdapter(this);
		wheel.setViewAdapter(wheelAdapter);

		TextView txtSurveyQuestion = (TextView)findViewById(R.id.surveyQuestion);
		txtSurveyQuestion.setText("Choose the closest location");
	}

	/**
	 * Inner class, so it reads the activity's stores table directly; the wheel's row count and
	 * order follow the table.
	 */
	public class LocatorAdapter extends AbstractWheelTextAdapter{
		public LocatorAdapter(Context cntx) {
			super(cntx, R.layout.wheel_text_item, 0);
		}

		public int getItemsCount() {
			return stores.length;
		}

		/**
		 * Returns the whole row, with the name at index 0 and the URL at index 1; GoToLocator
		 * relies on this layout.
		 */
		public String[] getItem(int position) {
			return stores[position];
		}

		@Override
		protected CharSequence getItemText(int index) {
			// The wheel shows only the name column.
			return getItem(index)[0];
		}

	}

	public class GoToLocator extends WelneBexAction {

		public GoToLocator(Object tag) {
			super(tag, R.drawable.next_arrow);
		}

		@Override
		public void performAction(View view) {
			// Example: with the wheel at position 2, the intent gets the Seal Beach row, with its
			// URL as EXTRA_URL and "Seal Beach" as EXTRA_TITLE.
			int indx = wheel.getCurrentItem();
			String[] location = wheelAdapter.getItem(indx);

			Intent i = new Intent(StoreLocator.this, WebViewActivity.class);
			i.putExtra(WebViewActivity.EXTRA_URL, location[1]);
			i.putExtra(WebViewActivity.EXTRA_TITLE, location[0]);
			startActivity(i);
		}

	}
}
