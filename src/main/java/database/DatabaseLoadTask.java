/*
 * Downloads the signed-in user's bookmarked news, bookmarked headlines, comment feedback and
 * forecasts from the server page by page with Volley, and writes each page into the local tables
 * through DatabaseController. resync empties the news, headline and feedback tables, then starts
 * three independent request chains. Each chain fetches a page, stores it, and requests the next
 * page while next_page_url is not the text "null". The runningChains counter links the three
 * chains to one success report, while every failed request reports onSyncComplete(false) on its
 * own. fetchForecastPage runs a separate chain that reports its result directly, and every request
 * carries the user's auth headers.
 */
package database;

import Utils.Server;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import headline.Headline;

import java.util.ArrayList;
import java.util.Map;

import news.Image;
import news.News;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public abstract class DatabaseLoadTask {
	/**
	 * Every request is tagged with this, so the queue can address all of this task's requests as a
	 * group.
	 */
	private final String requestQueueTag = "SYNCHRONIZATION_REQUEST_QUEUE_TAG";
	/**
	 * Sent as per_page. For example, 120 bookmarks arrive as pages 1, 2 and 3 holding 50, 50 and
	 * 20 items.
	 */
	private int pageSize = 50;
	private int currentPage = 1;
	/** Chains of a resync still fetching pages; success is reported when the last one ends. */
	private int runningChains = 0;
	private RequestQueue requestQueue;
	private Context context;
	/**
	 * Holds the raw next_page_url of the latest response from any chain; each listener tests the
	 * value it has just stored.
	 */
	private String nextPageUrl = "null";

	public DatabaseLoadTask(Context context){
		this.context = context;
		// Each task instance owns its own queue.
		requestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * A missing key makes getString or getJSONArray throw JSONException, which the response
	 * listener turns into onSyncComplete(false).
	 */
	private News parseNews(JSONObject object) throws JSONException{
		News result = new News();

		String id = object.getString("id");
		String title = object.getString("title");
		ArrayList<Image> images = parseImages(object.getJSONArray("images"));
		// An item without images gets an empty cover path.
		String coverPath = images.isEmpty() ? "" : images.get(0).getPath();
		String seen = object.getString("seen");
		String specialTag = object.getString("special_tag");
		String publishAt = object.getString("publish_at");
		String comments = object.getString("comments");
		String sourceId = object.getString("source_id");
		String video = object.getString("video");
		String persianDate = object.getString("persian_date");

		result.setId(id);
		result.setTitle(title);
		result.setImages(images);
		result.setCoverUrl(coverPath);
		result.setSeen(seen);
		result.setSpecialTag(specialTag);
		result.setPublishAt(publishAt);
		result.setComments(comments);
		result.setSourceId(sourceId);
		result.setVideo(video);
		result.setPersianDate(persianDate);

		return result;
	}

	/**
	 * One controller serves the whole page, but each insertNews opens and closes the database for
	 * its own row.
	 */
	private void saveNews(JSONArray array) throws JSONException{
		final int length = array.length();
		DatabaseController controller = new DatabaseController(context);

		for(int i=0;i<length;i++){
			JSONObject object = array.getJSONObject(i);
			controller.insertNews(parseNews(object));
		}
		controller.close();
	}

	private Headline parseHeadline(JSONObject object) throws JSONException{
		Headline result = new Headline();

		String id = object.getString("id");
		String title = object.getString("title");
		ArrayList<Image> images = parseImages(object.getJSONArray("images"));
		// Same rule as parseNews: an empty images array gives an empty cover path.
		String coverPath = images.isEmpty() ? "" : images.get(0).getPath();
		String publishAt = object.getString("publish_at");

		result.setId(id);
		result.setTitle(title);
		result.setImages(images);
		result.setImage(coverPath);
		result.setPublishAt(publishAt);

		return result;
	}

	/**
	 * The server's order is kept, so the first element becomes the cover image in parseNews and
	 * parseHeadline.
	 */
	private ArrayList<Image> parseImages(JSONArray array) throws JSONException{
		final int length = array.length();
		ArrayList<Image> result = new ArrayList<>();

		for(int i=0;i<length;i++){
			JSONObject object = array.getJSONObject(i);
			String imageName = object.getString("name");
			String imagePath = object.getString("path");

			Image image = new Image();
			image.setName(imageName);
			image.setPath(imagePath);

			result.add(image);
		}

		return result;
	}

	private Image parseImage(JSONObject object) throws JSONException{
		String name = object.getString("name");
		String path = object.getString("path");

		Image image = new Image();
		image.setName(name);
		image.setPath(path);

		return image;
	}

	/**
	 * Restores the start state: page 1 and no known next page.
	 */
	private void resetPaging(){
		currentPage = 1;
		nextPageUrl = "null";
	}

	private void fetchNewsPage(final int page){
		// For page 2 with pageSize 50, this ends in "/user/bookmarks/news?page=2&per_page=50".
		String url = Server.domain + Server.api + "/user/bookmarks/news?page=" + page + "&per_page=" + pageSize;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					JSONArray array = response.getJSONArray("data");
					saveNews(array);

					// org.json's getString returns the text "null" for a JSON null, so a null
					// next_page_url on the last page compares equal to "null".
					nextPageUrl = response.getString("next_page_url");
					if(!nextPageUrl.equals("null")){
						// Each chain asks for the page after the one it has just stored, so page 1
						// leads to 2, then 3, whatever the other chains do.
						fetchNewsPage(page + 1);
					}else if(--runningChains == 0){
						onSyncComplete(true);
					}
				}catch(JSONException e){
					e.printStackTrace();
					onSyncComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The chain stops here without decrementing runningChains, so the other chains can
				// no longer bring the count to zero.
				Server.errorHandler(context,error);
				onSyncComplete(false);
			}
		}){
			@Override
			public Map<String, String> getHeaders() {
				// Headers are fetched for each request, so the current session's credentials are
				// sent.
				return UserSession.getAuthHeaders(context);
			}
		};

		request.setTag(requestQueueTag);
		requestQueue.add(request);
	}

	private void saveHeadlines(JSONArray array) throws JSONException{
		final int length = array.length();
		DatabaseController controller = new DatabaseController(context);

		for(int i=0;i<length;i++){
			JSONObject object = array.getJSONObject(i);
			controller.insertHeadline(parseHeadline(object));
		}

		controller.close();
	}

	/**
	 * Both chains are started back to back from currentPage; each then follows its own page
	 * number.
	 */
	private void startSyncing(){
		// The news chain starts from whatever currentPage holds, possibly a value set through
		// setCurrentPage. resetPaging then forces the headline chain to start at page 1.
		fetchNewsPage(currentPage);
		resetPaging();
		fetchHeadlinesPage(currentPage);
	}

	private void fetchHeadlinesPage(final int page){
		String url = Server.domain + Server.api + "/user/bookmarks/headlines?page=" + page + "&per_page=" + pageSize;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					JSONArray array = response.getJSONArray("data");
					saveHeadlines(array);

					nextPageUrl = response.getString("next_page_url");

					if(!nextPageUrl.equals("null")){
						fetchHeadlinesPage(page + 1);
					}else if(--runningChains == 0){
						onSyncComplete(true);
					}
				}catch(JSONException e){
					e.printStackTrace();
					onSyncComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Server.errorHandler(context,error);
				onSyncComplete(false);
			}
		}){
			@Override
			public Map<String, String> getHeaders() {
				return UserSession.getAuthHeaders(context);
			}
		};

		request.setTag(requestQueueTag);
		requestQueue.add(request);
	}

	/**
	 * The server's "type" integer becomes the stored feedback value for that comment id.
	 */
	private void saveCommentFeedbacks(JSONArray array) throws JSONException{
		final int length = array.length();
		DatabaseController controller = new DatabaseController(context);

		for(int i=0;i<length;i++){
			JSONObject object = array.getJSONObject(i);
			controller.insertCommentFeedback(object.getString("comment_id"),object.getInt("type"));
		}

		controller.close();
	}

	private void fetchFeedbackPage(final int page){
		String url = Server.domain + Server.api + "/user/comments/feedbacks?page=" + page + "&per_page=" + pageSize;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					JSONArray array = response.getJSONArray("data");
					saveCommentFeedbacks(array);

					nextPageUrl = response.getString("next_page_url");
					if(!nextPageUrl.equals("null")){
						fetchFeedbackPage(page + 1);
					}else if(--runningChains == 0){
						// Success is reported only when the last of the news, headline and
						// feedback chains reaches its last page.
						onSyncComplete(true);
					}
				}catch(JSONException e){
					e.printStackTrace();
					onSyncComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Server.errorHandler(context,error);
				onSyncComplete(false);
			}
		}){
			@Override
			public Map<String, String> getHeaders() {
				return UserSession.getAuthHeaders(context);
			}
		};

		request.setTag(requestQueueTag);
		requestQueue.add(request);
	}

	/**
	 * A JSON null penalty_winner comes back from getString as "null", which insertForecast stores
	 * unchanged.
	 */
	private void saveForecasts(JSONArray array) throws JSONException{
		final int length = array.length();
		DatabaseController controller = new DatabaseController(context);

		for(int i=0;i<length;i++){
			JSONObject object = array.getJSONObject(i);
			String id = object.getString("id");

			controller.insertForecast(object.getString("fixture_id"),id,
					object.getString("localteam_score"),object.getString("visitorteam_score"),
					object.getString("penalty_winner"));
		}
		controller.close();
	}

	/**
	 * Subclasses receive the result here. Each failing request calls this with false, so one
	 * resync can produce several calls.
	 */
	public abstract void onSyncComplete(boolean success);

	/**
	 * The forecasts table is neither cleared nor fetched here; that is left to fetchForecastPage.
	 */
	public void resync(){
		DatabaseController controller = new DatabaseController(context);
		controller.deleteAllBookmarkedNews();
		controller.deleteAllBookmarkedHeadlines();
		controller.deleteAllCommentFeedbacks();
		controller.close();

		// Set before any request is queued, so each chain that reaches its last page counts down
		// from 3.
		runningChains = 3;
		startSyncing();
		resetPaging();
		fetchFeedbackPage(currentPage);
		// Leaves currentPage at 1, so a later resync starts the news chain from page 1 unless
		// setCurrentPage is called first.
		resetPaging();
	}
	
	/**
	 * Not counted in runningChains: its last page reports success directly. Existing rows are not
	 * cleared first; replace overwrites rows by fixture id.
	 */
	public void fetchForecastPage(final int page){
		String url = Server.domain + Server.api + "/user/forecasts?page=" + page + "&per_page=" + pageSize;

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try{
					JSONArray array = response.getJSONArray("data");
					saveForecasts(array);

					nextPageUrl = response.getString("next_page_url");
					if(!nextPageUrl.equals("null")){
						fetchForecastPage(page + 1);
					}else{
						onSyncComplete(true);
					}
				}catch(JSONException e){
					e.printStackTrace();
					onSyncComplete(false);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Unlike the other chains, a failure here does not go through Server.errorHandler.
				onSyncComplete(false);
			}
		}){
			@Override
			public Map<String, String> getHeaders() {
				return UserSession.getAuthHeaders(context);
			}
		};

		request.setTag(requestQueueTag);
		requestQueue.add(request);
	}
	
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * This only changes where the news chain of the next resync begins, since resync resets the
	 * page to 1 once its chains start.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
}
