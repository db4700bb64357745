/*
 * Lists VIP users in a ListView. The adapter is attached to an empty list, a worker thread fetches
 * the users from LoginUserManager, and the result is appended on the UI thread before the adapter
 * is notified. Each row's head image is loaded through one shared CoverImageManager, with the
 * app's cache directory as the cache path.
 */
package com.syvolin.caijiandashi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.syvolin.caijiandashi.adapter.MyAbstractAdapter;
import com.syvolin.manager.CoverImageManager;
import com.syvolin.manager.LoginUserManager;
import com.syvolin.model.VipUser;
import com.welvevia.kuaiqu.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's VIP list: head image, nickname and user name of each VIP.
 */
public class AllUserActivity extends Activity {
	/**
	 * This list is shared with the adapter, so it is only changed on the UI thread, and
	 * notifyDataSetChanged follows each change.
	 */
	private final List<VipUser> mVipUsers = new ArrayList<>();
	private final CoverImageManager mCoverImageManager = new CoverImageManager();
	private MyAbstractAdapter<VipUser> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_all_user);
		findViewById(R.id.all_user_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new MyAbstractAdapter<VipUser>(this, mVipUsers, R.layout.all_user_item) {
			@Override
			public void convert(MyViewHolder helper, VipUser item, int position) {
				helper.setText(R.id.all_user_nickname, item.getNickname());
				helper.setText(R.id.all_user_username, item.getUsername());
				// A reused row must not keep the head image of the user shown before.
				ImageView head = helper.getView(R.id.all_user_head);
				head.setImageDrawable(null);
				mCoverImageManager.loadBitmap(AllUserActivity.this, getCacheDir().getPath(), item, head, 0, 0);
			}
		};
		((ListView) findViewById(R.id.all_user_list)).setAdapter(mAdapter);

		// The list comes from the server, so it is fetched off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The blocking call runs here on the worker thread; its result is added to the
				// list only inside the posted Runnable.
				final List<VipUser> vipUsers = LoginUserManager.getBefore100VIP();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mVipUsers.addAll(vipUsers);
						mAdapter.notifyDataSetChanged();
						// The check comes after the add, so the toast shows only when the server
						// returned no users.
						if (mVipUsers.isEmpty()) {
							Toast.makeText(AllUserActivity.this, "暂无VIP用户", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}
}
