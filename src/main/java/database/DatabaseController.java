/*
 * Keeps the user's bookmarked news items, bookmarked headlines, comment feedback values and match
 * forecasts in a local SQLite database, with one table for each. SQLiteOpenHelper creates the four
 * tables on first open. When databaseVersion rises, onUpgrade drops and recreates them, so every
 * stored row is lost. The data methods open the writable database on each call rather than holding
 * a connection between calls. Inserts go through replace, so writing a row whose primary key
 * already exists overwrites that row instead of adding a second one. A headline's image list is
 * joined into one '#'-separated column on write and split back on read.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import headline.Headline;

import java.util.ArrayList;

import news.Image;
import news.News;

public class DatabaseController extends SQLiteOpenHelper{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade at the next open, which empties all four
	 * tables by dropping and recreating them.
	 */
	private final static int databaseVersion = 2;
	private final static String databaseName = "USER-DATA";
	private final String bookmarkedNewsTable = "bookmarkedNews";
	private final String newsIdColumn = "news_id";
	private final String newsDateColumn = "news_date";
	private final String newsTitleColumn = "news_title";
	private final String newsCoverPathColumn = "news_cover_path";
	private final String newsVideoColumn = "news_video";
	private final String newsTagColumn = "news_tag";
	private final String bookmarkedHeadlinesTable = "bookmarkedHeadlines";
	private final String headlineIdColumn = "headline_id";
	private final String headlineDateColumn = "headline_date";
	private final String headlineTitleColumn = "headline_title";
	private final String headlineCoverPathColumn = "headline_cover_path";
	private final String headlineImageColumn = "headline_image";
	private final String likesAndDislikesTable = "likesAndDislikes";
	private final String commentIdColumn = "comment_id";
	private final String commentFeedbackColumn = "comment_feedback";
	private final String forecastsTable = "forecasts";
	private final String forecastIdColumn = "forecast_id";
	private final String fixtureIdColumn = "fixture_id";
	private final String localteamScoreColumn = "localteam_score";
	private final String visitorteamScoreColumn = "visitorteam_score";
	private final String penaltyWinnerColumn = "penalty_winner";

	/**
	 * Opening is lazy: the database file and its tables are created at the first
	 * getWritableDatabase call, not here.
	 */
	public DatabaseController(Context context){
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The readers depend on this column order. getBookmarkedNews reads positions 0 to 5 as id,
		// date, title, cover path, video and tag, so inserting or reordering columns shifts those
		// indexes.
		String bookmarkedNews = "CREATE TABLE " + bookmarkedNewsTable + "(" + newsIdColumn
								+ " INTEGER PRIMARY KEY," + newsDateColumn + " TEXT," + newsTitleColumn
								+ " TEXT," + newsCoverPathColumn + " TEXT," + newsVideoColumn + " TEXT,"
								+ newsTagColumn + " TEXT" + ")";

		// getBookmarkedHeadlines reads positions 0 to 4 in this order. The last column holds the
		// '#'-joined image paths.
		String bookmarkedHeadlines = "CREATE TABLE " + bookmarkedHeadlinesTable + "(" + headlineIdColumn
									+ " INTEGER PRIMARY KEY," + headlineDateColumn + " TEXT," + headlineTitleColumn
									+ " TEXT," + headlineCoverPathColumn + " TEXT," + headlineImageColumn + " TEXT"
									+ ")";

		// A row written without a feedback value gets -1. getCommentFeedback also returns -1 when
		// no row exists, so callers see the same value in both cases.
		String likesAndDislikes = "CREATE TABLE " + likesAndDislikesTable + "(" + commentIdColumn + " INTEGER"
									+ " PRIMARY KEY," + commentFeedbackColumn + " INTEGER DEFAULT -1" + ")";

		// With fixture_id as the primary key, each fixture holds at most one forecast. getForecast
		// returns the columns in this order: fixture id, forecast id, local score, visitor score,
		// penalty winner.
		String forecasts = "CREATE TABLE " + forecastsTable + "(" + fixtureIdColumn + " INTEGER PRIMARY KEY,"
										 + forecastIdColumn + " INTEGER," + localteamScoreColumn + " INTEGER,"
										 + visitorteamScoreColumn + " INTEGER," + penaltyWinnerColumn + " TEXT" + ")";

		db.execSQL(bookmarkedNews);
		db.execSQL(bookmarkedHeadlines);
		db.execSQL(likesAndDislikes);
		db.execSQL(forecasts);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop happens whatever oldVersion is; no data is carried across versions.
		db.execSQL("DROP TABLE IF EXISTS " + bookmarkedNewsTable);
		db.execSQL("DROP TABLE IF EXISTS " + bookmarkedHeadlinesTable);
		db.execSQL("DROP TABLE IF EXISTS " + likesAndDislikesTable);
		db.execSQL("DROP TABLE IF EXISTS " + forecastsTable);

		onCreate(db);
	}

	/*
	Joins the image paths into one '#'-separated string
	 */
	private String imagesToString(ArrayList<Image> images){
		String result = "";
		// Each image contributes only the value of getPath(); any other field of Image is not stored and
		// is lost on the round trip through the table.
		for(int i=0;i<images.size();i++){
			// For paths "a.jpg" and "b.jpg" this gives "a.jpg#b.jpg#", and an empty list gives "".
			// A path that itself contains '#' is split into more than one image when read back.
			result += images.get(i).getPath() + "#";
		}

		return result;
	}

	/*
	Splits a '#'-separated string into images that hold only their paths
	 */
	private ArrayList<Image> stringToImages(String string){
		ArrayList<Image> result = new ArrayList<>();
		// String.split drops trailing empty strings, so "a#b#" yields two images, not three; ""
		// (a headline without images) yields none.
		String[] filenames = string.isEmpty() ? new String[0] : string.split("#");

		for(int i=0;i<filenames.length;i++){
			Image image = new Image();
			image.setPath(filenames[i]);

			result.add(image);
		}

		return result;
	}

	/**
	 * Bookmarking the same news id again replaces the earlier row. The value from getImageUrl is
	 * stored as the cover path, and getBookmarkedNews later passes it to setCoverUrl.
	 */
	public void insertNews(News news){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(newsIdColumn,news.getId());
		values.put(newsDateColumn,news.getDate());
		values.put(newsTitleColumn,news.getTitle());
		values.put(newsCoverPathColumn,news.getImageUrl());
		values.put(newsVideoColumn,news.getVideo());
		values.put(newsTagColumn,news.getSpecialTag());

		db.replace(bookmarkedNewsTable,null,values);

		db.close();
	}

	/**
	 * Only these five fields are stored; any other Headline field is absent when
	 * getBookmarkedHeadlines rebuilds the object.
	 */
	public void insertHeadline(Headline headline){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(headlineIdColumn,headline.getId());
		values.put(headlineDateColumn,headline.getPersianDate());
		values.put(headlineTitleColumn,headline.getTitle());
		values.put(headlineCoverPathColumn,headline.getImage());
		values.put(headlineImageColumn,imagesToString(headline.getImages()));

		db.replace(bookmarkedHeadlinesTable,null,values);

		db.close();
	}

	/**
	 * The comment id is the primary key, so the count is 0 or 1.
	 */
	public boolean hasCommentFeedback(String commentId){
		String query = "SELECT * FROM " + likesAndDislikesTable + " WHERE " + commentIdColumn + " = ?";

		SQLiteDatabase db = this.getWritableDatabase();
		// The id is bound as text. SQLite applies the INTEGER column's numeric affinity to it when
		// comparing, so "42" matches a stored 42.
		Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(commentId)});

		if(cursor.getCount() <= 0){
			cursor.close();
			return false;
		}

		cursor.close();
		db.close();
		return true;
	}

	/**
	 * Reads column 1, the feedback value. The loop keeps the last row, and the primary key allows
	 * at most one. With no matching row the result stays -1.
	 */
	public int getCommentFeedback(String commentId){
		String query = "SELECT * FROM " + likesAndDislikesTable + " WHERE " + commentIdColumn +
						"=?";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(commentId)});
		int result = -1;

		if(cursor.moveToFirst()){
			do{
				result = cursor.getInt(1);
			}while(cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return result;
	}

	/**
	 * replace overwrites any earlier feedback for the same comment id, so a like can become a
	 * dislike in place.
	 */
	public void insertCommentFeedback(String commentId,int feedback){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(commentIdColumn,commentId);
		values.put(commentFeedbackColumn,feedback);

		db.replace(likesAndDislikesTable,null,values);

		db.close();
	}

	/**
	 * The rows come back in whatever order the query yields, since there is no ORDER BY. Each
	 * Headline is rebuilt from the stored columns only.
	 */
	public ArrayList<Headline> getBookmarkedHeadlines(){
		ArrayList<Headline> headlines = new ArrayList<>();
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "SELECT * FROM " + bookmarkedHeadlinesTable;
		Cursor cursor = db.rawQuery(query,null);
		if(cursor.moveToFirst()){
			do{
				Headline headline = new Headline();
				headline.setId(cursor.getString(0));
				// The date read back from column 1 goes to setPersianDate, as insertHeadline stored it
				// from getPersianDate().
				headline.setPersianDate(cursor.getString(1));
				headline.setTitle(cursor.getString(2));
				headline.setImage(cursor.getString(3));
				headline.setImages(stringToImages(cursor.getString(4)));
				headlines.add(headline);
			}while(cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return headlines;
	}

	/**
	 * Returns the literal text "null" when nothing is bookmarked. Otherwise the ids are joined
	 * with commas and no trailing comma; ids 3, 7 and 9 give "3,7,9".
	 */
	public String getBookmarkedHeadlineIds(){
		ArrayList<Headline> headlines = getBookmarkedHeadlines();
		if(headlines.size() == 0) return "null";

		String result = "";
		for(int i=0;i<headlines.size();i++){
			if(i == headlines.size() - 1){
				result = result + headlines.get(i).getId();
			}else{
				result = result + headlines.get(i).getId() + ",";
			}
		}

		return result;
	}

	/**
	 * The scores are bound as strings into INTEGER columns, where SQLite's affinity turns numeric
	 * text into integers. A fixture already in the table has its forecast replaced.
	 */
	public void insertForecast(String fixtureId,String forecastId,String localteamScore,String visitorteamScore,String penaltyWinner){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(fixtureIdColumn,fixtureId);
		values.put(forecastIdColumn,forecastId);
		values.put(localteamScoreColumn,localteamScore);
		values.put(visitorteamScoreColumn,visitorteamScore);
		// A Java null and the text "null" are both stored as the text "null", so the column never
		// holds an SQL NULL from this method.
		if(penaltyWinner == null){
			values.put(penaltyWinnerColumn,"null");
		}else{
			if(penaltyWinner.equals("null")){
				values.put(penaltyWinnerColumn,"null");
			}else{
				values.put(penaltyWinnerColumn,penaltyWinner);
			}
		}

		db.replace(forecastsTable,null,values);

		db.close();
	}

	/**
	 * The fixture id is the primary key, so at most one row can match.
	 */
	public boolean hasForecast(String fixtureId){
		String query = "SELECT * FROM " + forecastsTable + " WHERE " + fixtureIdColumn +
						" = ?";
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(fixtureId)});
		if(cursor.getCount() <= 0){
			cursor.close();
			db.close();
			return false;
		}

		cursor.close();
		db.close();

		return true;
	}

	/**
	 * Fills result[0..4] from the columns in table order. When no forecast exists, all five
	 * elements stay null rather than the array being null.
	 */
	public String[] getForecast(String fixtureId){
		String query = "SELECT * FROM " + forecastsTable + " WHERE " + fixtureIdColumn + " = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(fixtureId)});
		String[] result = new String[5];

		if(cursor.moveToFirst()){
			do{
				for(int i=0;i<5;i++){
					result[i] = cursor.getString(i);
				}
			}while(cursor.moveToNext());
		}

		cursor.close();
		db.close();
		
		return result;
	}

	/**
	 * Removes only the row with this fixture id; nothing happens if none exists.
	 */
	public void deleteForecast(String fixtureId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(forecastsTable,fixtureIdColumn + " = ?",new String[]{fixtureId});
		db.close();
	}
	
	/**
	 * Clears every forecast but keeps the table and its schema.
	 */
	public void deleteAllForecasts(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + forecastsTable);
		db.close();
	}

	/**
	 * Column 1, written by insertNews from getDate, is passed to setPersianDate. Column 3, written
	 * from getImageUrl, is passed to setCoverUrl.
	 */
	public ArrayList<News> getBookmarkedNews(){
		ArrayList<News> result = new ArrayList<>();
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "SELECT * FROM " + bookmarkedNewsTable;
		Cursor cursor = db.rawQuery(query,null);
		if(cursor.moveToFirst()){
			do{
				News news = new News();
				news.setId(cursor.getString(0));
				news.setPersianDate(cursor.getString(1));
				news.setTitle(cursor.getString(2));
				news.setCoverUrl(cursor.getString(3));
				news.setVideo(cursor.getString(4));
				news.setSpecialTag(cursor.getString(5));
				result.add(news);
			}while(cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return result;
	}

	/**
	 * Same format as getBookmarkedHeadlineIds: "null" when empty, otherwise comma-joined ids such
	 * as "12,15".
	 */
	public String getBookmarkedNewsIds(){
		ArrayList<News> news = getBookmarkedNews();
		if(news.size() == 0) return "null";

		String result = "";
		for(int i=0;i<news.size();i++){
			if(i == news.size() - 1){
				result = result + news.get(i).getId();
			}else{
				result = result + news.get(i).getId() + ",";
			}
		}

		return result;
	}

	/**
	 * The primary key makes the count 0 or 1.
	 */
	public boolean isHeadlineBookmarked(String id){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarkedHeadlinesTable + " WHERE "
				+ headlineIdColumn + " = ?",new String[]{String.valueOf(id)});

		if(cursor.getCount() <= 0){
			cursor.close();
			return false;
		}

		cursor.close();
		db.close();
		return true;
	}

	public boolean isNewsBookmarked(String id){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + bookmarkedNewsTable + " WHERE "
				+ newsIdColumn + " = ?",new String[]{String.valueOf(id)});

		if(cursor.getCount() <= 0){
			cursor.close();
			return false;
		}

		cursor.close();
		db.close();
		return true;
	}

	/**
	 * Only the headline's id is used to pick the row.
	 */
	public void deleteHeadline(Headline headline){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(bookmarkedHeadlinesTable,headlineIdColumn + " = ?",new String[]{headline.getId()});
		db.close();
	}

	public void deleteNews(News news){
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(bookmarkedNewsTable,newsIdColumn + " = ?",new String[]{news.getId()});
		db.close();
	}

	/**
	 * Unlike onUpgrade, this keeps the table and removes only its rows.
	 */
	public void deleteAllBookmarkedNews(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + bookmarkedNewsTable);
		db.close();
	}

	public void deleteAllBookmarkedHeadlines(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + bookmarkedHeadlinesTable);
		db.close();
	}

	public void deleteAllCommentFeedbacks(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + likesAndDislikesTable);
		db.close();
	}

	/**
	 * Removes the stored value, so getCommentFeedback returns -1 for this comment afterward.
	 */
	public void deleteCommentFeedback(String commentId){
		SQLiteDatabase db = this.getWritableDatabase();

		db.delete(likesAndDislikesTable,commentIdColumn + " = ?",new String[]{commentId});

		db.close();
	}
}
