/*
 * Shows the player's loyalty-point history as a list, keeping the converted items in a static
 * cache that all instances share. onCreateView builds the layout, and onActivityCreated then
 * either binds the cached items or fetches them through WSKE and binds them when the reply
 * arrives. loadLoyaltyEvents can fill the cache ahead of time. A static adapter reference lets any
 * fetch that finishes later refill the visible list. onDestroy clears that reference, and
 * clearCachedItems empties the cache so the next setup fetches again.
 */
package com.solberen.soda;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solberen.soda.adapters.YourPointsListAdapter;
import com.solberen.soda.models.YourPointsItem;
import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.LoyaltyEventResource;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class YourPointsFragment extends RewardsFragment {
  final static String TAG = YourPointsFragment.class.getSimpleName();
  
  /**
   * Holds the converted items for the whole process and survives fragment recreation. Null or
   * empty both mean "not loaded".
   */
  private static AtomicReference<List<YourPointsItem>> loyaltyEvents =
      new AtomicReference<List<YourPointsItem>>();
  /**
   * Points at the adapter currently bound to a list, so a late fetch result can push new items
   * into it. Null when no list is showing.
   */
  private static AtomicReference<YourPointsListAdapter> adapter = new
      AtomicReference<YourPointsListAdapter>();
  
  /**
   * Runs after onCreateView, so the list and footer already exist. Setup errors are only logged
   * and leave the list in whatever state setup reached.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    try {
      setupListView();
    }
    catch (JSONException e) {
      Log.e(TAG, "JSON Error: " + e.toString());
    }
    catch (ParseException e) {
      Log.e(TAG, "Parsing Error: " + e.toString());
    }
    catch (SolberenException e) {
      Log.e(TAG, e.getMessage());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter holds this screen's activity; later loads only refresh the cached list.
    adapter.set(null);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    
    setupFooterView(inflater);
    View root = inflater.inflate(KR.get("layout/solberen_soda_rewards_points"), container, false);
    setupRewardsPoints(root);

    // Ensure list view is created before content is shown.
    View emptyView = root.findViewById(KR.get("id/solberen_soda_internalEmpty"));
    // Id the list fragment uses for its internal empty view.
    emptyView.setId(INTERNAL_EMPTY_ID);
    // Sets the list and container fields in place of the default list layout. mListShown starts
    // true, and setupListView may hide it again.
    mList = (ListView) root.findViewById(android.R.id.list);
    mListContainer = root.findViewById(KR.get("id/solberen_soda_listContainer"));
    mProgressContainer = root.findViewById(KR.get("id/solberen_soda_progressContainer"));
    mListShown = true;

    return root;
  }
  
  /**
   * Static so it can run without a fragment. Success replaces the cache and refreshes any bound
   * adapter. Errors are only logged, so the old cache stays.
   */
  public static void loadLoyaltyEvents(Activity activity) throws SolberenException {
    // Pre-fetch loyalty events into the cache.
    WSKE.getLoyaltyEvents(activity, SolberenSession.getSettings(), 0L, null,
        new WSKECallback<List<LoyaltyEventResource>>() {
          
            @Override
            public void onSuccess(List<LoyaltyEventResource> response) {
              YourPointsFragment.setLoyaltyEventData(response);
            }
    
            @Override
            public void onError(String error, Throwable throwable, int statusCode) {
              Log.e(TAG, "Callback error: " + error);
            }
        }, SolberenSession.getPlayerId(), 1);
  }
  
  /**
   * After this, the next setupListView finds no items and fetches again.
   */
  public static void clearCachedItems() {
    loyaltyEvents.set(null);
  }
  
  /**
   * An empty cached result counts as missing, so a player with no events triggers a new fetch on
   * each setup.
   */
  private void setupListView() throws JSONException, ParseException, SolberenException {
    mList = (ListView) getActivity().findViewById(android.R.id.list);

    if (footerView != null) {
      mList.addFooterView(footerView);
    }
        
    if (loyaltyEvents.get() == null || loyaltyEvents.get().isEmpty()) {     
      // The progress view stays up until the fetch answers; on error the empty list replaces it.
      setListShownNoAnimation(false);
      
      // Make call to get loyalty events.
      WSKE.getLoyaltyEvents(getActivity(), SolberenSession.getSettings(), 0L, null,
          new WSKECallback<List<LoyaltyEventResource>>() {
            
              @Override
              public void onSuccess(List<LoyaltyEventResource> response) {
                // If the fragment is detached, the reply is dropped without caching, so the next
                // setup fetches again.
                if (getActivity() == null) {
                  Log.i(TAG, "getActivity() == null; did screen rotate?");
                  return;
                }
                YourPointsFragment.setLoyaltyEventData(response);
                YourPointsFragment.this.setAdapter();
                YourPointsFragment.this.setListShownNoAnimation(true);
              }
      
              @Override
              public void onError(String error, Throwable throwable, int statusCode) {
                Log.e(TAG, "Callback error: " + error);
                if (getActivity() != null) {
                  YourPointsFragment.this.setListShownNoAnimation(true);
                }
              }
          }, SolberenSession.getPlayerId(), 1);  
    }
    else {
      setAdapter();
    }
  }
  
  /**
   * Builds a fresh adapter around the cached list each time and records it, so later fetches
   * update this list.
   */
  private void setAdapter() {
    adapter.set(new YourPointsListAdapter(getActivity(), 
        android.R.id.list, loyaltyEvents.get()));
    mList.setAdapter(adapter.get());    
  }
  
  /**
   * Parses the created string with an English day-and-month pattern in UTC. A null or unparseable
   * value leaves the item's date null. The activity text joins message and game with one space,
   * and a missing part prints as "null" through string concatenation.
   */
  private static YourPointsItem createItem(LoyaltyEventResource loyaltyEvent) {
    DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    YourPointsItem item = new YourPointsItem();
    
    String createdDate = loyaltyEvent.getCreated();    
    Date dateObj = null;
    try {
      if (createdDate != null) {
        dateObj = df.parse(createdDate);
      }
    }
    catch (ParseException e) {
      Log.e(TAG, "Parsing Error: " + e.toString());
    }
    
    item.setDate(dateObj);
    item.setActivity(loyaltyEvent.getMessage() + " " + loyaltyEvent.getGame());
    item.setPoints(loyaltyEvent.getPoints());
    
    return item;
  }
  
  /**
   * Converts every event in order. The new list replaces the cache in one step, so readers see
   * either the old list or the full new one.
   */
  private static void setLoyaltyEventData(List<LoyaltyEventResource> events) {  
    List<YourPointsItem> items = new ArrayList<YourPointsItem>();  
    
    for (int i = 0; i < events.size(); i ++) {
      items.add(createItem(events.get(i)));
    }
    
    loyaltyEvents.set(items);
    
    // A bound adapter is emptied and refilled from the new cache, and the list is then told to
    // redraw.
    YourPointsListAdapter yourPointsAdapter = adapter.get();
    if (yourPointsAdapter != null) {
      yourPointsAdapter.clear();
      for (YourPointsItem item : loyaltyEvents.get()) {
        yourPointsAdapter.add(item);
      }
      yourPointsAdapter.notifyDataSetChanged();
      adapter.set(yourPointsAdapter);
    }
  }
}
