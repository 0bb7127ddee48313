/*
 * Sends the cart, together with a name, phone and email, to the cart share endpoint. The screen
 * switches among three layouts: a call to action, an input form and a success message. The
 * call-to-action button reveals the form, and a successful reply reveals the success layout. The
 * cart comes from a CartLoadedEvent on the bus while the fragment is resumed, and doShare reads it
 * at submit time. Submit checks the email first, then the name, and shows an error dialog for the
 * first that fails; the phone is sent unchecked.
 */
package lt.solderel.android.akropolis;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CartLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;
import lt.solderel.android.akropolis.view.ClickSpan;

import org.holoeverywhere.FontLoader;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class CartShareFragment extends AkropolisFragment {

  /**
   * Stays null until a CartLoadedEvent arrives while the fragment is resumed.
   */
  private Cart cart;
  private EditText inputName;
  private EditText inputPhone;
  private EditText inputEmail;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // On this screen the navigation action button closes the share screen and returns to the cart
    // list.
    getMainActivity().getNav().getHandler().onChanged(getString(R.string.nav_cart_share), NavigationFragment.TAB_CART, R.drawable.nav_action_btn_icon_close, new Runnable() {

      @Override
      public void run() {
        FlurryAgent.onEvent("CloseShare");
        ((MainActivity) getActivity()).showCartList();
      }
    });
  }

  @Subscribe
  public void onCartLoaded(CartLoadedEvent e) {
    cart = e.cart;
  }

  @Override
  public void onResume() {
    BusProvider.register(this);
    super.onResume();
  }

  @Override
  public void onPause() {
    BusProvider.unregister(this);
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.cart_share, container, false);

    FontLoader.apply(v.findViewById(R.id.call_to_action), R.raw.roboto_light);
    FontLoader.apply(v.findViewById(R.id.success_title), R.raw.roboto_light);

    // Show terms
    final TextView terms = (TextView) v.findViewById(R.id.cart_share_terms);
    // The full terms text is set before ClickSpan.clickify is called with the link phrase.
    terms.setText(getString(R.string.cart_share_terms));
    ClickSpan.clickify(terms, getString(R.string.cart_share_terms_link), new ClickSpan.OnClickListener() {

      @Override
      public void onClick() {
        FlurryAgent.onEvent("Terms");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cart_share_terms_link_url)));
        startActivity(browserIntent);
      }
    });
    // LinkMovementMethod makes the TextView pass touches to clickable spans; without it the terms
    // link would not respond.
    terms.setMovementMethod(LinkMovementMethod.getInstance());

    v.findViewById(R.id.call_to_action_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        FlurryAgent.onEvent("Toliau");
        // Hides the call-to-action and success layouts so only the input form shows.
        v.findViewById(R.id.cart_share_call_to_action_layout).setVisibility(View.GONE);
        v.findViewById(R.id.cart_share_success_layout).setVisibility(View.GONE);
        v.findViewById(R.id.cart_share_input_layout).setVisibility(View.VISIBLE);
      }
    });

    // Init input editors
    inputName = (EditText) v.findViewById(R.id.input_name);
    inputPhone = (EditText) v.findViewById(R.id.input_phone);
    inputEmail = (EditText) v.findViewById(R.id.input_email);

    v.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        FlurryAgent.onEvent("Dalintis");
        // The email is checked before the name, so one submit reports at most one error.
        if (!isEmailValid(inputEmail.getText().toString())) {
          FlurryAgent.onEvent("SahreAlertAkro");
          showDialog(R.string.cart_share_error_email);
        } else if (!isNameValid(inputName.getText().toString())) {
          FlurryAgent.onEvent("SahreAlertAkro");
          showDialog(R.string.cart_share_error_name);
        } else {
          doShare();
        }
      }
    });

    v.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ((MainActivity) getActivity()).showCartList();
      }
    });

    return v;
  }

  /**
   * The OK handler is empty because an AlertDialog button dismisses the dialog on click by
   * default.
   */
  private void showDialog(int messageId) {
    AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
    alertDialog.setTitle(getString(R.string.cart_share_error));
    alertDialog.setMessage(getString(messageId));
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cart_share_error_ok), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    alertDialog.setIcon(R.drawable.icon);
    alertDialog.show();
  }

  private boolean isEmailValid(String email) {
    boolean isValid = false;

    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    CharSequence inputStr = email;

    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(inputStr);
    if (matcher.matches()) {
      isValid = true;
    }
    return isValid;
  }

  private boolean isNameValid(String name) {
    // Words of one uppercase letter and one or more lowercase letters (Lithuanian ones too),
    // joined by single spaces or hyphens. "Ann", "Ann Lee" and "Žana Kairė-Šimkienė" pass; "ann"
    // and "A" fail.
    return name.matches("[A-ZĄČĘĖĮŠŲŪŽ][a-ząčęėįšųūž]+([ -][A-ZĄČĘĖĮŠŲŪŽ][a-ząčęėįšųūž]+)*");
  }

  private void doShare() {
    // Puts run in order, so a JSONException stops the fields after it from being added, and the
    // request is still sent.
    final JSONObject json = new JSONObject();
    try {
      json.put("items", cart.getJSON());
      json.put("email", inputEmail.getText().toString());
      json.put("phone", inputPhone.getText().toString());
      json.put("name", inputName.getText().toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d("CartShareFragment", "Sharing Cart: " + json.toString());

    // Posts to the same api_cart_share URL as the cart list's share buttons, formatted with the
    // current user's uid.
    new HttpTask(getMainActivity(), new HttpTask.OnHttpResultHandler() {

      @Override
      public void onSuccess(IgnitedHttpResponse response) {
        try {
          Log.d("CartShareFragment", response.getResponseBodyAsString());
        } catch (IOException e) {
          e.printStackTrace();
        }
        // The reply arrives after onCreateView has returned, so the layouts are looked up through
        // getView(). Success swaps the form for the success layout; once the user has left the
        // screen there is no view to update.
        if (getView() == null) {
          return;
        }
        getView().findViewById(R.id.cart_share_call_to_action_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.cart_share_success_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cart_share_input_layout).setVisibility(View.GONE);      }
    }, json.toString()).execute(new String[] { getString(R.string.api_cart_share, getMainActivity().getApp().getUid()) });

  }
}
