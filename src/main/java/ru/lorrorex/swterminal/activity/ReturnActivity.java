/*
 * Looks up a past sale by its number and, when its status is approved, shows the sale's details
 * and passes it to PaymentActivity as a repayment. The order number comes either from the
 * on-screen field through onReturnClicked or from the number dialog. Both paths call getOrderInfo,
 * which shows a progress dialog while NetworkHelper.viewSale runs. The callback dismisses that
 * dialog and then either builds the return dialog or shows an error alert. The progressDialog
 * field is shared by getOrderInfo and its callback, and each lookup replaces it with a new dialog.
 */
package ru.lorrorex.swterminal.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.SaleInfo;
import ru.lorrorex.schoolwalletapi.api.helpers.NetworkHelper;
import ru.lorrorex.schoolwalletapi.api.helpers.RequestCallback;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;
import ru.lorrorex.swterminal.utils.DialogHelper;

public class ReturnActivity extends AppCompatActivity {
	
	private EditText orderInput;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_return);
		
		// The support action bar is checked for null before use; the up button it shows is
		// handled in onOptionsItemSelected.
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Only large tablets, as decided by Constants.isLargeTablet, may rotate; every other
		// screen is locked to portrait.
		if (!Constants.isLargeTablet(getApplicationContext()))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		orderInput = findViewById(R.id.returnID);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up returns to the parent activity declared for this one rather than just
				// finishing.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showSearchDialog() {
		
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		// nine digits at most, so the number always fits an int
		et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
		
		et.requestFocus();
		et.setGravity(Gravity.CENTER_HORIZONTAL);
		
		AlertDialog d;
		d = new AlertDialog.Builder(this)
				.setTitle(R.string.return_enterid)
				.setView(et).setNegativeButton(getString(R.string.all_cancel), null)
				.setPositiveButton(R.string.all_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// An empty entry just closes the dialog with no lookup; otherwise the
						// keyboard is hidden before the progress dialog appears.
						if (et.getText().toString().length() < 1) {
							dialog.dismiss();
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et.getWindowToken(),
							                            0);
							getOrderInfo(Integer.parseInt(et.getText().toString()));
						}
					}
				}).create();
		
		// Opens the soft keyboard together with the dialog so the number can be typed at once.
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		d.show();
	}
	
	public void showAlertDialog(String msg) {
		
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name).setMessage(msg)
				.setCancelable(false).setNegativeButton(R.string.all_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create();
		
		alert.show();
		// Font size is set after show(), once the dialog's views have been created.
		DialogHelper.setAlertDialogFontSize(alert);
	}
	
	public void getOrderInfo(final int orderID) {
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.return_orderinfo));
		progressDialog.show();
		
		// Both callbacks dismiss the progress dialog before showing anything else, so it never
		// stays over the result or the error.
		NetworkHelper.viewSale(orderID, new RequestCallback<SaleInfo>() {
			
			@Override
			public void onSuccess(SaleInfo saleInfo) {
				
				progressDialog.dismiss();
				showReturnDialog(orderID, saleInfo);
			}
			
			@Override
			public void onError(String text) {
				
				progressDialog.dismiss();
				// The server text goes through ContextKeeper.localize and is added on a new line
				// under the fixed error message.
				showAlertDialog(getString(R.string.return_view_sale_error) + "\n" + ContextKeeper.localize(text));
			}
		});
	}
	
	public void onReturnClicked(View v) {
		
		String orderText = orderInput.getText().toString();
		
		// Validate input
		if (orderText.length() > 0) {
			// Only emptiness is checked here; the field takes nine digits at most, so it parses as an int.
			getOrderInfo(Integer.parseInt(orderText));
		} else {
			showAlertDialog(getString(R.string.return_input_empty));
		}
	}
	
	private void showReturnDialog(final int orderid, final SaleInfo saleInfo) {
		
		// The match is case-insensitive and by substring, so any status that contains "approved"
		// passes.
		boolean isPaymentApproved = saleInfo.getStatus().toLowerCase().contains("approved");
		
		if (!isPaymentApproved) {
			showAlertDialog(getString(R.string.return_payment_not_approved));
		} else {
			final String sum = ContextKeeper.currencyString(saleInfo.getSum());
			
			View v = getLayoutInflater().inflate(R.layout.layout_return, null);
			
			TextView idText, updateTimeText, orderIdText, sumText, articlesText;
			idText = v.findViewById(R.id.idText);
			updateTimeText = v.findViewById(R.id.updateTimeText);
			orderIdText = v.findViewById(R.id.orderidText);
			
			articlesText = v.findViewById(R.id.articlesText);
			sumText = v.findViewById(R.id.sumText);
			
			orderIdText.setText(String.format(getString(R.string.return_orderid), orderid));
			updateTimeText.setText(String.format(getString(R.string.return_date), saleInfo.getDate()));
			// When the student id equals Constants.CASH_PAYMENT_ID, the return_cash_fio string is
			// shown instead of the id.
			idText.setText(String.format(getString(R.string.return_id), saleInfo.getStudentid().equals(Constants.CASH_PAYMENT_ID) ? getString(R.string.return_cash_fio) : saleInfo.getStudentid()));
			
			// Make unique articles with quantity
			String s = "";
			List<Article> articles = new ArrayList<>();
			
			// Collapses repeated articles by id. The first occurrence is kept, and its quantity
			// goes up by one for each later duplicate. For example, ids [5, 5, 7] with quantity 1
			// each give two entries: 5 with quantity 2, and 7. The quantity is changed on the
			// Article objects from saleInfo itself.
			for (Article a : saleInfo.getList()) {
				boolean add = true;
				
				for (Article aa : articles) {
					if (a.getId() == aa.getId()) {
						aa.setQuantity(aa.getQuantity() + 1);
						add = false;
					}
				}
				
				if (add) articles.add(a);
			}
			
			// Each name gets " xN" only when N is above 1, then ", " is added, as in "Bun x2, Tea,
			// ".
			for (Article a : articles) {
				s += a.getName();
				if (a.getQuantity() > 1) s += " x" + a.getQuantity();
				s += ", ";
			}
			
			// The flag is taken from the joined names before trimming, so it is set when any
			// article name contains the word, in any letter case.
			final boolean freesale = s.toLowerCase().contains("свободная");
			
			// Removes the trailing ", " that the loop leaves.
			s = s.substring(0, s.length() - 2);
			
			articlesText.setText(String.format(getString(R.string.return_articles), s));
			sumText.setText(String.format(getString(R.string.return_sum), sum));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(v);
			builder.setTitle(getString(R.string.return_title));
			
			builder.setPositiveButton(getString(R.string.all_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// The extras tell PaymentActivity that this is a repayment for this order and
					// student, and whether it was a free sale. This activity finishes, so Back
					// does not come here.
					Intent i = new Intent(ReturnActivity.this, PaymentActivity.class);
					i.putExtra(PaymentActivity.EXTRA_REPAYMENT, true);
					i.putExtra(PaymentActivity.EXTRA_STUDENTID, saleInfo.getStudentid());
					i.putExtra(PaymentActivity.EXTRA_ORDERID, orderid);
					i.putExtra(PaymentActivity.EXTRA_FREESALE, freesale);
					startActivity(i);
					finish();
				}
			});
			
			builder.setNegativeButton(getString(R.string.all_cancel), null);
			
			builder.create().show();
		}
	}
}
