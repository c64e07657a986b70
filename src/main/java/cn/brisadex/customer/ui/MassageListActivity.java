/*
 * Shows a list of Massage entries under an action bar with a back icon and a centered title, and
 * opens the detail screen when a row is tapped. onCreate builds the action bar, binds a
 * MassageAdapter to the list and fills it with nine default-constructed entries; the home item
 * finishes the activity.
 */
package cn.brisadex.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Massage;

import java.util.ArrayList;
import java.util.List;

public class MassageListActivity extends BaseActionBarActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener {
  private ListView mMassageListLv;
  private MassageAdapter mMassageAdapter;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.massage_list);

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setIcon(R.drawable.ic_ab_back);
    actionBar.setHomeButtonEnabled(true);
    actionBar.setCustomView(R.layout.custom_title_text);
    // The title is inflated separately so it can carry centered WRAP_CONTENT layout params; the
    // setCustomView call below replaces the layout set on the line above.
    TextView titleText = (TextView) getLayoutInflater().inflate(R.layout.custom_title_text, null);
    titleText.setText(R.string.title_massage_list_activity);
    ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    actionBar.setCustomView(titleText, lp);

    mMassageListLv = (ListView) findViewById(R.id.massage_list_lv);
    // The adapter starts with a null list and gets its rows through addAll below.
    mMassageAdapter = new MassageAdapter(this, null);
    mMassageListLv.setAdapter(mMassageAdapter);
    mMassageListLv.setOnItemClickListener(this);

    List<Massage> massageList = new ArrayList<Massage>();
    // Nine entries are added, so the list shows nine rows built by Massage's default constructor.
    for (int i = 0, len = 9; i < len; i++) {
      massageList.add(new Massage());
    }
    mMassageAdapter.addAll(massageList);
  }

  @Override public void onClick(View v) {
    v.getId();
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The detail screen starts without extras, so it gets no data about which row was tapped.
    startActivity(new Intent(this, MassageDetailActivity.class));
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home item is the back icon set in onCreate, so tapping it closes this screen.
      case android.R.id.home:
        finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
