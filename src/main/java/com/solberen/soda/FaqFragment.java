/*
 * Shows a full-screen dialog listing FAQ entries whose questions and answers come from numbered
 * translation keys. onCreateDialog inflates the layout, sets the title, fills the list through
 * setupListView and wires the close button. setupListView reads question1 and answer1, then
 * question2 and answer2, and so on until a key comes back empty, formatting each answer with the
 * support link.
 */
package com.solberen.soda;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solberen.soda.adapters.FaqListAdapter;
import com.solberen.soda.models.FaqItem;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends TrackedDialogFragment {

  public final static String TAG = "FaqFragment";

  /**
   * Held in a field so the close button's listener can dismiss it.
   */
  private Dialog faqDialog = null;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    LayoutInflater inflater = getActivity().getLayoutInflater();
    View layout = inflater.inflate(KR.get("layout/solberen_soda_faq"), null);
    
    Analytics.setViewOnClickTracker(layout, TAG, getActivity());

    // Set Title
    TextView tvFAQTitle = (TextView) layout
        .findViewById(KR.get("id/solberen_soda_faq_title_textView"));
    tvFAQTitle.setText(Xlate.getTranslation(
        "solberen.soda.menuinfo.faq", getActivity().getApplicationContext()));

    setupListView(layout);

    faqDialog = new Dialog(getActivity(), KR.get("style/SolberenSodaAlertDialog"));
    faqDialog.setContentView(layout);
    // The full-screen flag hides the status bar while the FAQ is open.
    faqDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    ImageView closeButton = (ImageView) layout.findViewById(KR
        .get("id/solberen_soda_faq_close_button"));
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Analytics.sendEvent("FAQ", "CloseX", null, getActivity());
    	faqDialog.dismiss();
      }
    });

    return faqDialog;
  }

  private void setupListView(View layout) {
    ListView faqListView = (ListView) layout.findViewById(KR
        .get("id/solberen_soda_faqListView"));

    List<FaqItem> list = new ArrayList<FaqItem>();

    // Numbering starts at 1, so the first keys read are solberen.soda.faq.question1 and
    // solberen.soda.faq.answer1.
    Integer i = 1;
    
    String linkUrl = Xlate.getTranslation("solberen.soda.support.link", getActivity());
    
    // FYI - xlate will return "" if it can't find a valid answer.
    String key = String.format("solberen.soda.faq.question%s", i);
    String question = Xlate.getTranslation(key,
            getActivity().getApplicationContext());
    String answer = "";

    while (question != "") {
        // get corresponding answer
        key = String.format("solberen.soda.faq.answer%s", i);
        answer = Xlate.getTranslation(key,
                getActivity().getApplicationContext());
        
        // if we didn't find the answer, we'll leave the loop
        if (answer == "") {
            // A question without an answer ends the list; that question and every later number are
            // dropped.
            break;
        }

        try {
            // we found an answer for the question; the same support link is
        	// used for every answer
        	answer = String.format(answer, linkUrl);
            
	        FaqItem faqItem = new FaqItem();
	        faqItem.setQuestion(question);
	        faqItem.setAnswer(answer);
	        list.add(faqItem);
        } catch (IllegalArgumentException ex) {
        	Log.e(TAG, "setupListView - Error formatting answer " + i +
        			", text: " + answer +
        			", support link: " + linkUrl +
        			", error: " + ex.getMessage(), ex);
        }
        
        // Get the next question and see if it's valid. There must be no gaps in the keys.
        i++;
        key = String.format("solberen.soda.faq.question%s", i);
        question = Xlate.getTranslation(key,
                getActivity().getApplicationContext());
    }

    // If question1 is missing, the loop never runs and an empty list is attached.
    FaqListAdapter adapter = new FaqListAdapter(getActivity(),
            KR.get("id/solberen_soda_faqListView"), list);

    faqListView.setAdapter(adapter);
  }

}
