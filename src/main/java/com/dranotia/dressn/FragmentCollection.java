/*
 * Turns pending screenshot records in the app's private "fashionBookmark" folder into a local
 * gallery and keeps that gallery in step with a server. On resume, make_yet_to_meta turns each
 * ".yet" JSON record into a ".meta" record. For each one it starts a CopyTask, which copies and
 * shrinks the screenshot into the folder and uploads it when a key is stored. It then splits the
 * meta records into those with and without an "id" and hands both lists to MetaSyncTask.
 * MetaSyncTask posts the records without an id, writes server ids back into the matching meta
 * files and downloads server items that have no local copy. make_table reads every meta file into
 * CaptureItem rows for the staggered grid, and both tasks call reload when they finish if the
 * fragment is still attached.
 */
package com.dranotia.dressn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCollection extends Fragment {
	private StaggeredGridView list_view;
	private SharedPreferences pref;
	private CaptureAdapter capture_adapter;
	/**
	 * Refilled from the meta files on each make_table call; once created, the same list object is
	 * cleared and reused rather than replaced.
	 */
	private ArrayList<CaptureItem> capture_item;
	/**
	 * Created anew on each make_yet_to_meta call; CopyTask sends message 1 before it works and 0
	 * when it is done, so a CopyTask must only be built after this handler exists.
	 */
	public Handler myHandler;
	View rootView;
	/**
	 * Goes up on message 1 and down on message 0, so it holds the number of CopyTasks started
	 * minus those finished; reset to zero at the start of make_yet_to_meta.
	 */
	public int total_task_count = 0;
    public static FragmentCollection newInstance() {
    	FragmentCollection fragment = new FragmentCollection();
        
        return fragment;
    }
    public FragmentCollection() {
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_collection, container, false);
        list_view = (StaggeredGridView) rootView.findViewById(R.id.list);
  
        // pref holds the server key that both tasks read; it is set here, before onResume can
        // start any task.
        pref = getActivity().getSharedPreferences(MainActivity.PREF_NAME,Context.MODE_PRIVATE);
        // Fills the grid from the meta files already on disk; onResume rebuilds it again after the
        // conversion step.
        reload();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // On every attach, marks section 0 in MainActivity, sets the shared title and sends one
        // analytics screen-view hit.
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(0);
        MainActivity.mTitle = "Screenshots";
        

        Tracker t = ((Application) activity.getApplication()).getTracker(
                Application.TrackerName.APP_TRACKER);
        t.setScreenName("Screenshots");
        t.send(new HitBuilders.AppViewBuilder().build());
      
    }
    
    /**
     * Conversion runs first so the new meta files exist before reload builds the grid; the copy
     * and sync results arrive later and trigger their own reload.
     */
    public void onResume(){
        super.onResume();
        
        make_yet_to_meta();
   
        reload();
    }
    
    private void reload(){
        make_table();
    }
    
    /**
     * Rebuilds the grid from disk: each ".meta" file, newest first, becomes one CaptureItem, and a
     * new adapter is set on the grid each time.
     */
    private void make_table(){
       
		if(capture_item == null){
			capture_item = new ArrayList<CaptureItem>();
		}
		capture_item.clear();		

		//완성된 Meta파일을 읽어옴
		String fashion = getActivity().getFilesDir().getAbsolutePath();
		File workspace = new File(fashion, "fashionBookmark");

		// 다이렉토리를 생성합니다.
		if(!workspace.exists()){
			// The folder is created first so that getMetaFiles can list it even on first launch.
			workspace.mkdirs();
		}
		List<File> meta_files 	= getMetaFiles(workspace);
		for(File file : meta_files){
            byte[] bytes = new byte[(int) file.length()];
			FileInputStream  in;
			try {
				in = new FileInputStream(file);
				in.read(bytes);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String contents = new String (bytes);
		    JSONObject reader;
			try {
				reader = new JSONObject(contents);
				String path 		= reader.getString("path");
				String title 		= reader.getString("title");
				String url   		= reader.getString("url");
				String self_path 	= reader.getString("self_path");

				CaptureItem item = new CaptureItem();
				item.title = title;
				item.url = url;
				item.path = path;
				item.self_path = self_path;
				// An "id" is present only after the server has returned one, so -1 marks an item
				// that has not been synced yet.
				if(reader.has("id")){
					item.id = reader.getInt("id");
				}else{
					item.id = -1;
				}
				capture_item.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        capture_adapter = new CaptureAdapter(getActivity(), R.layout.list_row, capture_item, getFragmentManager());
        
        list_view.setAdapter(capture_adapter);

    }
    
    /**
     * Background copy of one screenshot: files[0] is the source image and files[1] is the
     * destination inside the workspace folder.
     */
    public class CopyTask extends AsyncTask<File, Long , File> {
        public File meta_file;

        @Override
        protected void onPreExecute() {
        	myHandler.sendEmptyMessage(1);
        }    
        
        @Override
        protected File doInBackground(File... files) {
        	try {
				// Copies the file first, then decodes the copy at inSampleSize 2, which halves
				// each side (1080x1920 becomes 540x960), and overwrites it as JPEG at quality 85.
				copy(files[0],files[1]);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap src = BitmapFactory.decodeFile(files[1].getAbsolutePath(), options);
				// If the copy cannot be decoded, the full-size copy is left in place unchanged.
				if(src != null){
					OutputStream out = new FileOutputStream(files[1]);
					src.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.close();
				}
								
			} catch (IOException e) {
				e.printStackTrace();
			}
        	// The destination is returned even when copying failed, so the upload step still runs
        	// with it.
        	return files[1];
        }
        @Override
        protected void onPostExecute(File file) {
        	// make_table needs getActivity, so the grid is rebuilt only while the fragment is
        	// attached.
        	if(isAdded()) reload();
        	String key = pref.getString(MainActivity.KEY_NAME, "");
        	// The image is uploaded only when a server key is stored; the response handlers ignore
        	// the result either way.
        	if(key.length() > 0){
                String url = "https://api-host.example:7014/article/rest_api/screenshot_images/upload_image";
        		RequestParams params = new RequestParams();
        		
        		try {
					params.put("image", file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
        		AsyncHttpClient client = new AsyncHttpClient();
        		client.addHeader("Authorization","Token "+key);
        		client.post(url, params, new JsonHttpResponseHandler(){
        			@Override
        			public void onSuccess(int statusCode, Header[] headers, JSONObject response){
        			}
        			@Override
        			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
        			}
        		});
        		// Both branches send message 0, so every finished task lowers total_task_count by
        		// exactly one.
        		myHandler.sendEmptyMessage(0);
        	}else{
        		myHandler.sendEmptyMessage(0);
        	}
        }

        @Override
        protected void onProgressUpdate(Long ... value) {
       		
        }

     }
    
    /**
     * Background sync: params[0] holds the meta records without an id and params[1] those with
     * one; it returns params[0] after adding any ids it received.
     */
    public class MetaSyncTask extends AsyncTask<ArrayList<JSONObject> , Long , ArrayList<JSONObject>> {
        public File meta_file;
        /**
         * Read when the task is constructed, while the fragment is attached, so the background
         * thread never has to call getActivity.
         */
        private final File files_dir = getActivity().getFilesDir();

        @Override
        protected void onPreExecute() {
        }    
        
        @Override
        protected ArrayList<JSONObject> doInBackground(ArrayList<JSONObject>... params) {
        	ArrayList<JSONObject> not_synced_list = params[0];
        	ArrayList<JSONObject> synced_list = params[1];
        	String key = pref.getString(MainActivity.KEY_NAME, "");
        	// Without a stored key, no request is made and the list is returned untouched.
        	if(key.length() > 0){
                String url = "https://api-host.example:7014/article/rest_api/articles/create_multiple";
        		HttpClient httpclient = new DefaultHttpClient();
        		HttpPost httppost = new HttpPost(url);
        		JSONArray array = new JSONArray(not_synced_list);
        		String jsonstring = array.toString();
        		boolean flag = false;
        		try{
            		// flag becomes true on a 201 reply to the bulk create, or straight away when
            		// there is nothing to post; otherwise the download step is skipped.
            		if(array.length() > 0){
            			httppost.setHeader("Authorization","Token "+key);
            			StringEntity   se      = new StringEntity(jsonstring, "UTF-8");
            			httppost.setEntity(se);
            			
            		    httppost.setHeader("Content-type", "application/json;");
            		    
            			HttpResponse response = httpclient.execute(httppost);
            			// The body is consumed so the same client can reuse its connection for the
            			// next request.
            			EntityUtils.consume(response.getEntity());
            			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED){
            				flag = true;
            			}
            		}else if(array.length() == 0){
            			flag = true;
            		}
            		if(flag){
            			url = "https://api-host.example:7014/user/rest_api/users/me";
                        HttpGet httpget = new HttpGet(url);
                        httpget.setHeader("Authorization","Token "+key);
                        HttpResponse user_info_response = httpclient.execute(httpget);
                        String userinfo_res_result = EntityUtils.toString(user_info_response.getEntity());
                        JSONObject userinfo_res_json = new JSONObject(userinfo_res_result);
                        // The user id from this reply is used both as the article query parameter
                        // and in the image download path.
                        if(user_info_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                			String user_id = String.valueOf(userinfo_res_json.getInt("id"));
                			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
                			qparams.add(new BasicNameValuePair("user_id",user_id));
                			String paramString = URLEncodedUtils.format(qparams, "utf-8");
                			url = "https://api-host.example:7014/article/rest_api/articles?"+paramString;
                			HttpGet httpget_articles = new HttpGet(url);
                			httpget_articles.setHeader("Authorization","Token "+key);
                			HttpResponse articles_get_response = httpclient.execute(httpget_articles);
                			if(articles_get_response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                				HttpEntity entity_article = articles_get_response.getEntity();
                                String articles_res_string = EntityUtils.toString(entity_article);
                				JSONArray result_array = new JSONArray(articles_res_string);
                				for(int i = 0 ; i < result_array.length() ; i++){
                					JSONObject sync_obj = result_array.getJSONObject(i);
                					int id = sync_obj.getInt("id");
                    				boolean again_flag = false;
                					
                					for(int j = 0 ; j < not_synced_list.size() ; j++){
                						// The unsynced list is newest-first, so this scan from its
                						// end checks the oldest record first; the first match by
                						// image_name gets the server id.
                						JSONObject jobj =  not_synced_list.get(not_synced_list.size()-1-j);
                						String img_name_1 = jobj.getString("image_name");
                						String img_name_2 = sync_obj.getString("image_name");
                						if(img_name_1.compareTo(img_name_2) == 0){
                        					again_flag = true;
                							jobj.put("id", id);
                							File file = new File(jobj.getString("self_path"));
                							// The modification time is saved before rewriting and
                							// restored afterwards, so the file keeps its place in
                							// the newest-first order of getMetaFiles.
                							long created_date = file.lastModified();

                							if(file.exists()){
                								file.delete();
                								file = new File(jobj.getString("self_path"));
                							}
                							
                							OutputStream yet_out = new FileOutputStream(file);
                			        		yet_out.write(jobj.toString().getBytes());
                			        		yet_out.close();
                			        		file.setLastModified(created_date);
                							Log.d("sync", jobj.toString());
                							break;
                						}
                					}
                					// This server article matched no unsynced local record, so it
                					// is either already synced locally or has to be downloaded.
                					if(!again_flag){
                						if(sync_obj.getString("image_name").length() != 0){
                							//서버에서 데이터가 있는데 안드로이드에 데이터가 없을 때
                							boolean isAlreadySynced = false;
                							// getString turns a numeric id into text (42 becomes
                							// "42"), so local and server ids compare equal as
                							// strings.
                							for(int j = 0 ; j < synced_list.size() ; j++){
                								JSONObject jobj = synced_list.get(synced_list.size()-1-j);
                                				String id_1 = jobj.getString("id");
                                				String id_2 = sync_obj.getString("id");
                                				if(id_1.compareTo(id_2) == 0){
                                					isAlreadySynced = true;
                                    				break;
                                				}
                							}
                							if(isAlreadySynced){
                								continue;
                							}
                        					Log.d("sync", sync_obj.getString("id"));

                        					Log.d("sync", sync_obj.toString());
                	        				// The image URL is built from the user id and the
                	        				// server's image_name.
                	        				String image_url		=  "http://media-host.example/media/screenshot_image/"+user_id+"/"+sync_obj.getString("image_name");
                							InputStream in = null;
                							URL url_ = new URL(image_url);
                							in = (InputStream) url_.getContent();
                	                		String fashion = files_dir.getAbsolutePath();
                	                		File workspace = new File(fashion, "fashionBookmark");
                	                		
                	                		// 다이렉토리를 생성합니다.
                	                		if(!workspace.exists()){
                	                			workspace.mkdir();
                	                		}
                	                		File image_file = new File(workspace, sync_obj.getString("image_name"));
                	                		// The meta name is the image name with its last
                	                		// extension replaced, so "shot.jpg" becomes
                	                		// "shot.meta".
                	                		File meta_file = new File( workspace, sync_obj.getString("image_name").substring(0, sync_obj.getString("image_name").lastIndexOf('.'))+".meta" );
                	                		// The canonical path must start with the folder path
                	                		// plus a separator; a name such as "../a.jpg" resolves
                	                		// outside the folder and is skipped, and so is
                	                		// anything in a sibling folder like
                	                		// "fashionBookmark2".
                	                		if(!isInsideDirectory(workspace, image_file) || !isInsideDirectory(workspace, meta_file)){
                	                			in.close();
                	                			continue;
                	                		}
                	                		// The local file paths are stored in the record so
                	                		// that make_table and later syncs can find the image
                	                		// and its own meta file.
                	                		sync_obj.put("path", image_file.getAbsoluteFile());
                	                		sync_obj.put("self_path", meta_file.getAbsoluteFile());
                	                		
                	                		OutputStream out = new FileOutputStream(image_file); 
                	        		        int len;
                	        		        byte[] buffer = new byte[1024];
                	        		        // Stream copy in 1024-byte chunks until read reports
                	        		        // no more data.
                	        		        while ((len=in.read(buffer))>0) {
                	        		        	out.write(buffer,0,len);
                	        		        }
                	        		        in.close(); out.close();
                	        		        
                	        		        OutputStream yet_out = new FileOutputStream(meta_file);
                	        		        yet_out.write(sync_obj.toString().getBytes());
                	        		        yet_out.close();
                						}
                					}
                					
                				}


                			}
                			
                        }
            			
            		}
            		
            		
        		}catch(ClientProtocolException e){
        			// Any exception ends the whole sync pass; records handled before it keep their
        			// updated files.
        			e.printStackTrace();
        		}catch(IOException e){
        			e.printStackTrace();
        		}catch(JSONException e){
        			e.printStackTrace();
        		}
        		// The client is shut down once, after all requests of this pass.
        		httpclient.getConnectionManager().shutdown();
        		
        	}
        	return not_synced_list;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> not_synced_list) {
        	// The grid is rebuilt only while attached, so it shows any ids or items added by the
        	// sync.
        	if(isAdded()) reload();
        }

        @Override
        protected void onProgressUpdate(Long ... value) {
       		
        }

    }

    
    /**
     * Lists only ".yet" files, newest first: sorted by modification time ascending, then reversed,
     * so times 100, 300 and 200 come out as 300, 200, 100.
     */
    private List<File> getYetFiles(File parentDir) {
	    ArrayList<File> inFiles = new ArrayList<File>();
	    File[] files = parentDir.listFiles();
	    Arrays.sort(files, new Comparator<File>(){
	        public int compare(File f1, File f2){

	            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	        }});
	    for (File file : files) {
	    	if(file.getName().endsWith(".yet")){
	            inFiles.add(file);
	    	}
	    }
	    Collections.reverse(inFiles);
	    return inFiles;
	}
	/**
	 * Same ordering as getYetFiles, but for ".meta" files, and each name is logged.
	 */
	private List<File> getMetaFiles(File parentDir) {
	    ArrayList<File> inFiles = new ArrayList<File>();
	    File[] files = parentDir.listFiles();
	    Arrays.sort(files, new Comparator<File>(){
	        public int compare(File f1, File f2){
	            return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
	        }});
	    for (File file : files) {
	    	if(file.getName().endsWith(".meta")){
	            inFiles.add(file);
	            Log.d("sync",file.getName());
	    	}
	    }
	    Collections.reverse(inFiles);
	    return inFiles;
	}
	


    
    /**
     * Resolves both paths canonically, so ".." parts and links are followed before the prefix
     * check.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Byte-for-byte copy that overwrites dst; an IOException goes to the caller.
     */
    private void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
    
    /**
     * Reads the whole file and parses it; returns null when the content is not a valid JSON
     * object.
     */
    public JSONObject readFileAsJson(File file){
    	 int length = (int) file.length();
         byte[] bytes = new byte[length];
         FileInputStream  in;
         try {
			in = new FileInputStream(file);
			in.read(bytes);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String contents = new String (bytes);
		JSONObject result = null; 
		try {
			result = new JSONObject(contents);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

      
    }    
    

    /**
     * Runs on resume: converts every ".yet" record into a ".meta" record and starts one CopyTask
     * for each, then splits all meta records by whether they have an "id" and starts one
     * MetaSyncTask.
     */
    private void make_yet_to_meta(){
    	total_task_count = 0;
    	// Created on the calling thread, so the counter is changed only where messages are
    	// delivered, on that thread's looper.
    	myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                case 1:{
                	total_task_count++;
                	break;
                }
                case 0:{
                	total_task_count--;
                	break;
                }
                }
            }
        };    
    	String fashion = getActivity().getFilesDir().getAbsolutePath();
		File workspace = new File(fashion, "fashionBookmark");
		File meta;
		// 다이렉토리를 생성합니다.
		if(!workspace.exists()){
			workspace.mkdirs();
		}
		List<File> yet_files 	= getYetFiles(workspace);
		for(File file : yet_files){
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream  in;
			try {
				in = new FileInputStream(file);
				in.read(bytes);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String contents = new String (bytes);
		    JSONObject reader;
			try {
				reader = new JSONObject(contents);
				String path 		= reader.getString("path");
				String title 		= reader.getString("title");
				String url   		= reader.getString("url");
		        // The copied image takes the source's base name with ".jpg", so a path ending in
		        // "/Screenshot_1.png" gives "Screenshot_1.jpg".
		        String fileNameWithExt = path.substring(path.lastIndexOf("/")+1);
		        String fileNameWithOutExt = fileNameWithExt.substring(0,fileNameWithExt.lastIndexOf('.'));
		        File in_screenshot_directory = new File(path);
		        String image_name		= fileNameWithOutExt+".jpg";
		        File in_fashion_directory = new File( workspace, image_name);

		        String yet_filename		= file.getName();
		        // The meta file keeps the ".yet" file's base name, so "abc.yet" becomes
		        // "abc.meta".
		        yet_filename = yet_filename.substring(0, yet_filename.lastIndexOf('.'));
		        yet_filename = yet_filename+".meta";
		        reader.remove("path");
		        // "path" now points to the copy inside the workspace folder; the original location
		        // is kept only as the CopyTask source.
		        reader.put("path", in_fashion_directory.getAbsolutePath());
		        reader.put("image_name", image_name);
		        meta = new File( workspace, yet_filename);
		    		
		        OutputStream meta_out = new FileOutputStream(meta);
		        reader.put("self_path", meta.getAbsolutePath());
		        meta_out.write(reader.toString().getBytes());
		        // The ".yet" time is carried over so the new meta file keeps the record's place in
		        // the newest-first order.
		        meta.setLastModified(file.lastModified());
		        meta_out.close();
		        
		        // The ".yet" file is deleted once its meta exists, so the record is not converted
		        // again on the next resume.
		        file.delete();
		       
				CopyTask task= new CopyTask();
				task.meta_file = meta;
				task.execute(in_screenshot_directory,in_fashion_directory);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		while(total_task_count != 0){
			
		}
		// The meta files are written in the loop above, before this listing, so newly converted
		// records are already included.
		List<File> meta_files 	= getMetaFiles(workspace);
		ArrayList<JSONObject> not_synced_list = new ArrayList<JSONObject>();
		ArrayList<JSONObject> synced_list = new ArrayList<JSONObject>();

		for(File file : meta_files){
            byte[] bytes = new byte[(int) file.length()];
			FileInputStream  in;
			try {
				in = new FileInputStream(file);
				in.read(bytes);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String contents = new String (bytes);
		    JSONObject reader;
			try {
				reader = new JSONObject(contents);

				// A record without an "id" has never been matched with the server and goes to the
				// list that gets posted.
				if(!reader.has("id")){
					not_synced_list.add(reader);
				}
				else{
					synced_list.add(reader);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	MetaSyncTask task = new MetaSyncTask();
    	task.execute(not_synced_list,synced_list);
    	
    	
        
    }
}
