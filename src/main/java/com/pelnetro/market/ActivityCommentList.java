/*
 * Shows the paged comment list for the app whose softId comes from the launching intent, and lets
 * the user post a rated comment or request that app's download path. Both network requests run on
 * a background thread and report back to the shared handler with a Message code: 0 carries a
 * server error text, 1 means the comment was accepted, 2 carries the download path, and 3 means
 * the download request threw. Each request calls showDialog first, because the handler dismisses
 * the stored progress dialog. List rows come from CommentDataLoaderHandler through
 * PageableAdapter, which is also the list's scroll listener.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.market.bean.CommentBean;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.CommentDataLoaderHandler;
import com.pelnetro.market.service.DownloadService;
import com.pelnetro.market.util.MarketUtils;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

//评论列表
public class ActivityCommentList extends Activity implements View.OnClickListener{
	
	private Button btnComment;
	private Button btnDownload;
	private ProgressDialog dialog;
	private CommentDataLoaderHandler commentHandler;
	
	private ImageButton btnBack;
	
	/**
	 * Read from the intent once in onCreate; a missing softId or userId becomes 0, and a userId of
	 * 0 is left out of the comment request.
	 */
	private String name;
	private int softId;
	private int userId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_comment_list);
		
		name = getIntent().getStringExtra("name");
		softId = getIntent().getIntExtra("softId", 0);
		userId = getIntent().getIntExtra("userId", 0);
		
		((TextView)findViewById(R.id.title)).setText(name);
		
		btnComment = (Button) findViewById(R.id.btn_comment);
		btnComment.setOnClickListener(this);
		
		btnDownload = (Button) findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(this);
		
		btnBack = (ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		// Of the two bar views in this layout, only the one with id comment is shown here.
		findViewById(R.id.download).setVisibility(View.GONE);
		findViewById(R.id.comment).setVisibility(View.VISIBLE);
		
		ListView listView = (ListView) findViewById(R.id.list);
		// The loader is bound to softId, so the list only shows comments for the app passed in the
		// intent.
		commentHandler = new CommentDataLoaderHandler(this, softId);
		PageableAdapter pageableAdapter = new PageableAdapter(
				listView, this, R.layout.loading,
				R.layout.reloading, commentHandler);
		listView.setAdapter(pageableAdapter);
		listView.setSelector(R.drawable.list_selector_background);
		// The adapter gets the list's scroll events as well as supplying its rows.
		listView.setOnScrollListener(pageableAdapter);
		
	}
	
	/**
	 * Created when the activity is built, so it runs on the main thread and may touch views. It
	 * dismisses dialog before checking the code, so showDialog must have run before any request
	 * posts to it.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			if (msg.what == 0) {
				dialog.dismiss();
				if (msg.obj != null) {
					Toast.makeText(ActivityCommentList.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 1) {
				Toast.makeText(ActivityCommentList.this, "评论成功", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				finish();
			}else if (msg.what==2) {
					dialog.dismiss();
					// The tag "1" marks a download in progress; onClick checks it to reject
					// repeated taps on the button.
					btnDownload.setTag("1");
					btnDownload.setText("下载中");
					String path = msg.obj.toString();
					
					// The service receives the path, softId and the intent's packageName extra,
					// which is passed under the key "name".
					Intent service = new Intent(getBaseContext(), DownloadService.class);
					service.putExtra("path", path);
					service.putExtra("softId", softId);
					service.putExtra("name", getIntent().getStringExtra("packageName"));
					System.out.println("请求地址url为："+path);
					startService(service);
					
					// Result code 1 tells the calling screen that a download was started before
					// this screen closes.
					setResult(1);
					finish();
			} else if(msg.what==3){
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(ActivityCommentList.this, "下载出错,请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v == btnComment){
			View view = LayoutInflater.from(this).inflate(R.layout.dl_comment_info, null);
			final EditText txtMessage = (EditText) view.findViewById(R.id.message);
			final RatingBar ratAvg = (RatingBar) view.findViewById(R.id.avg);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("发表评论");
			builder.setView(view);
			builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String message = txtMessage.getText().toString().trim();
					// The rating is truncated to a whole number, so 3.5 stars is sent as 3; 0
					// means no star was chosen and is rejected before the text is checked.
					int avg = (int) ratAvg.getRating();
					if(avg == 0){
						Toast.makeText(ActivityCommentList.this, "请选择评分等级", Toast.LENGTH_SHORT).show();
					} else if(message.equals("")){
						Toast.makeText(ActivityCommentList.this, "请输入评论信息", Toast.LENGTH_SHORT).show();
					} else{
						// The dialog is dismissed here explicitly, because the replaced button
						// handler does not close it after a click.
						comment(message, avg);
						dialog.dismiss();
					}
				}
			});
			
			AlertDialog dialog = builder.create();
			// Replace the dialog's internal button handler so that the dialog stays open until input is valid
			try {
				// Reaches AlertDialog's internal controller and swaps its button handler for
				// ButtonHandler. If the lookup throws, the trace is printed and the dialog keeps
				// its stock behaviour of closing on every button press.
				Field field = dialog.getClass().getDeclaredField("mAlert");
	            field.setAccessible(true);           
	            Object mAlert = field.get(dialog);
	            field = mAlert.getClass().getDeclaredField("mHandler");
	            field.setAccessible(true);
	            field.set(mAlert, new ButtonHandler(dialog));
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			dialog.show();
			
		} else if(v == btnBack) {
			finish();
		} else if(v == btnDownload){
			// Checked first, so a download already under way blocks the request even when the SD
			// card check would pass.
			if("1".equals(v.getTag())){
				Toast.makeText(this, "下载中,请不要重复操作", Toast.LENGTH_SHORT).show();
			} else if(!MarketUtils.checkSDCard()){
				Toast.makeText(this,"没有发现SD卡", Toast.LENGTH_SHORT).show();
			} else {
				//获取下载url
				download();
			}
		}
	}
	
	/**
	 * Sends the type, the optional userId, softId, avg and message to SERVER_URL + "market". A
	 * JSON result of 0 is a rejection, and the server's msg is shown; any other value counts as
	 * success. Any exception, whether from the network or the JSON parse, becomes code 0 with a
	 * generic error text.
	 */
	private void comment(final String message, final int avg) {
		showDialog(null, "提交中...", null, null, false, null, null);

		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("type", MarketConstants.TYPE_COMMENT_ADD));
					if (userId != 0) {
						params.add(new BasicNameValuePair("userId", String.valueOf(userId)));
					}
					params.add(new BasicNameValuePair("softId", String.valueOf(softId)));
					params.add(new BasicNameValuePair("avg", String.valueOf(avg)));
					params.add(new BasicNameValuePair("message", message));

					String jsonString = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
					JSONObject json = new JSONObject(jsonString);
					
					int result = json.getInt("result");
					if (result == 0) {
						handler.sendMessage(handler.obtainMessage(0, json.getString("msg")));
					} else {
						handler.sendMessage(handler.obtainMessage(1));
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0, "提交出错,请稍后再试"));
				}
			}
		}.start();
	}
	
	
	/**
	 * 进度条
	 */
	public void showDialog(String title, String content, String okText, String cancleText,
			boolean flag, DialogInterface.OnCancelListener onCancle, View.OnClickListener onOk) {
		// Creates a new progress dialog on each call and stores it in dialog, replacing the old
		// one, so the handler always dismisses the latest one. Passing false for flag makes it
		// non-cancelable, so the user waits for the reply.
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setCancelable(flag);
		dialog.show();
	}
	
	/**
	 * 下载
	 */
	private void download() {
		// A result of 0 posts code 0 with no text, so the handler only closes the progress dialog.
		// Otherwise the JSON data string is the download path and goes out as code 2. Any
		// exception posts code 3.
		showDialog(null, "请求中...", null, null, false, null, null);

		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("type", MarketConstants.TYPE_DOWNLOAD));
					params.add(new BasicNameValuePair("softId", String.valueOf(softId)));

					String jsonString = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
					JSONObject json = new JSONObject(jsonString);
					
					int result = json.getInt("result");
					if (result == 0) {
						handler.sendMessage(handler.obtainMessage(0));
					} else {
						String path = json.getString("data");
						Message message = new Message();
						message.what = 2;
						message.obj = path;
						handler.sendMessage(message);
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(3));
				}
			}
		}.start();
	}

	
	/**
	 * Installed as the alert dialog's button handler. It passes each button message to the
	 * listener carried in msg.obj but never dismisses the dialog, so the dialog stays open until
	 * the listener closes it.
	 */
	class ButtonHandler extends Handler {  

       // Button clicks have Message.what as the BUTTON{1,2,3} constant  
       private WeakReference<DialogInterface> mDialog;  

       public ButtonHandler(DialogInterface dialog) {  
           // Held weakly so this handler does not keep the dialog alive; the listener receives
           // whatever get() returns at click time.
           mDialog = new WeakReference<DialogInterface>(dialog);  
       }  

       @Override  
       public void handleMessage(Message msg) {  
           switch (msg.what) {  

           case DialogInterface.BUTTON_NEUTRAL:  
           case DialogInterface.BUTTON_NEGATIVE:  
           case DialogInterface.BUTTON_POSITIVE:  
               ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);  

               break;  

           default:  
               break;  
           }  
       }  
   }  

	private class PageableAdapter extends AbstractPageableAdapter<CommentBean> {
		public PageableAdapter(ListView listView, Context context,
				int loadingViewResourceId, int reloadViewResourceId,
				AbstractDataLoaderHandler<CommentBean> dataLoaderHandler) {
			super(listView, context, loadingViewResourceId,
					reloadViewResourceId, dataLoaderHandler);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list offers one, and inflates it_comment only
			// for new rows.
			if (convertView == null) {
				convertView = ActivityCommentList.this.getLayoutInflater().inflate(R.layout.it_comment, parent, false);
			}
				TextView txtNiceName = (TextView) convertView.findViewById(R.id.niceName);
				TextView txtInfo = (TextView) convertView.findViewById(R.id.info);
				TextView txtTime = (TextView) convertView.findViewById(R.id.time);
				ImageView imgScore = (ImageView) convertView.findViewById(R.id.score);
				CommentBean comment = (CommentBean) getItem(position);
				txtNiceName.setText(comment.niceName);
				txtInfo.setText(comment.info);
				txtTime.setText(comment.time);
				// Scores 0 to 5 each pick the matching rating drawable. Any other value, such as 7
				// or -1, falls to the default and shows rating_5.
				switch (comment.score) {
				case 0:
					imgScore.setImageResource(R.drawable.rating_0);
					break;
				case 1:
					imgScore.setImageResource(R.drawable.rating_1);
					break;
				case 2:
					imgScore.setImageResource(R.drawable.rating_2);

					break;
				case 3:
					imgScore.setImageResource(R.drawable.rating_3);
					break;
				case 4:
					imgScore.setImageResource(R.drawable.rating_4);
					break;
				case 5:
					imgScore.setImageResource(R.drawable.rating_5);
					break;
				default:
					imgScore.setImageResource(R.drawable.rating_5);
					break;
				}
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
}
