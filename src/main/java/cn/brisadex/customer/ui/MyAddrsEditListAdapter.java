/*
 * Binds the user's addresses to list rows and lets each row delete its address on the server after
 * a confirm dialog. getConvertView reuses rows through ViewHolder, checks the row whose name
 * matches the logged-in user's used address, and wires the delete icon. A successful delete
 * removes the address from the list by id and refreshes it; isUsedDeleted then decides whether the
 * user's used address must be cleared.
 */
package cn.brisadex.customer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.brisadex.customer.MassageCApplication;
import cn.brisadex.customer.R;
import cn.brisadex.customer.entity.Addr;
import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.http.MassageCBaseJsonHttpResponseHandler;
import cn.brisadex.customer.http.MassageCRestClient;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class MyAddrsEditListAdapter extends BaseAdapter<Addr> {

  /**
   * Read only through getPosition; it is set to -1 here and not reassigned in this class.
   */
  private int checkedPosi = -1;
  static class ViewHolder {
    TextView tv_addr;
    ImageView img_delAddr;
    CheckBox mDefaultAddr;
    Button mButton;
  }
  private Activity mActivity;

  public MyAddrsEditListAdapter(Activity activity, List<Addr> list) {
    super(activity, list);
    mActivity = activity;
  }

  @Override protected View getConvertView(final int position, View convertView, ViewGroup parent) {
    final ViewHolder holder;
    if (convertView == null) {
      convertView = getInflater().inflate(R.layout.addr_list_item, parent, false);
      holder = new ViewHolder();
      holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
      holder.img_delAddr = (ImageView) convertView.findViewById(R.id.img_delAddr);
      // The check box is found by the platform id android.R.id.text1, so the row layout must give
      // its CheckBox that id.
      holder.mDefaultAddr = (CheckBox) convertView.findViewById(android.R.id.text1);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    final Addr addrs = getItem(position);
    holder.tv_addr.setText(addrs.getName());
    // Either the user or the used address may be null, so names are compared only when both exist;
    // this comparison is untrimmed, unlike the one in isUsedDeleted.
    if (MassageCApplication.sUser != null && MassageCApplication.sUser.getUserdAddr() != null) {
      // A match sets the checked state on the parent, so this adapter must be attached to a
      // ListView for the cast to hold.
      if (addrs.getName().equals(MassageCApplication.sUser.getUserdAddr().getName())) {
        ((ListView) parent).setItemChecked(position, true);
      }
    }

    // The listener is replaced on each bind, so a recycled row deletes the address currently
    // captured in addrs.
    holder.img_delAddr.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The confirm dialog reuses a generic two-button dialog layout, filling its message and
          // OK label here.
          View view = getInflater().inflate(R.layout.order_transpot_fee_dialog, null);
          final AlertDialog dialog = new AlertDialog.Builder(mActivity) //
              .setView(view) //
              .create();
          final TextView messageTv = (TextView) view.findViewById(R.id.message_tv);
          messageTv.setText(Html.fromHtml("是否要删除?"));
          final Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
          cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              dialog.dismiss();
            }
          });
          final Button okBtn = (Button) view.findViewById(R.id.ok_btn);
          okBtn.setText("确定");
          okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              dialog.dismiss();

              // The address id is appended to the location path; for example id 12 gives
              // customer/location/12.
              MassageCRestClient.delete(getContext(), "customer/location/"+addrs.getId(), null, null,
                  new MassageCBaseJsonHttpResponseHandler<String, String>() {

                    @Override public void onSuccess(JsonRet<String> ret) {
                      String msg = ret.getData();

                      // An empty data string from the server falls back to the localized success
                      // message; any other text is shown as it is.
                      Toast.makeText(MyAddrsEditListAdapter.this.getContext(),
                          msg.equals("")
                              ? MyAddrsEditListAdapter.this.getContext().getString(R.string.addr_del_sucess)
                              : msg, Toast.LENGTH_SHORT)
                          .show();
                      // Removes the deleted address by id: positions and rows may have changed since
                      // binding.
                      for (int i = 0; i < MyAddrsEditListAdapter.this.getList().size(); i++) {
                        if (MyAddrsEditListAdapter.this.getList().get(i).getId().equals(addrs.getId())) {
                          MyAddrsEditListAdapter.this.getList().remove(i);
                          break;
                        }
                      }
                      MyAddrsEditListAdapter.this.notifyDataSetChanged();
                      // A logged-in user's used address is cleared when no addresses remain or
                      // none of them still matches it.
                      if (MassageCApplication.sUser != null && (MyAddrsEditListAdapter.this.getList().size() == 0
                          || isUsedDeleted(MyAddrsEditListAdapter.this.getList()))) {
                        MassageCApplication.sUser.setUserdAddr(null);
                      }
                    }

                    // A failed delete only shows a toast; the list is left unchanged.
                    @Override public void onFailure(JsonRet<String> ret) {
                      Toast.makeText(MyAddrsEditListAdapter.this.getContext(), R.string.addr_del_failed,
                          Toast.LENGTH_SHORT)
                          .show();
                    }

                    @Override public void onNotLoggedIn(JsonRet<String> ret) {

                    }

                    // Success and error bodies are both parsed as JsonRet wrapping a String.
                    @Override public Type getRightType() {
                      return new TypeToken<JsonRet<String>>() {
                      }.getType();
                    }

                    @Override public Type getErrorType() {
                      return new TypeToken<JsonRet<String>>() {
                      }.getType();
                    }
                  });
            }
          });
          dialog.show();
        }
      });

    return convertView;
  }

  /**
   * Returns true when there is no user or no used address, and false as soon as a remaining
   * address has the same trimmed name as the used one. For example, a used address named ' Home'
   * matches a row named 'Home', so it is kept.
   */
  private boolean isUsedDeleted(List<Addr> list) {
    if (MassageCApplication.sUser == null || MassageCApplication.sUser.getUserdAddr() == null) {
      return true;
    }
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getName().trim().equals(MassageCApplication.sUser.getUserdAddr().getName().trim())) {
        return false;
      }
    }
    return true;
  }

  @Override protected void onLastItemVisible() {

  }

  public int getPosition() {
    return checkedPosi;
  }
}
