/*
 * Stores and reads this app's cached data, either as files under a per-package folder on external
 * storage (or the internal cache when storage is not mounted) or as strings in private
 * SharedPreferences. Callers reach it through getInstance. Most save methods accept null as a
 * "clear" request. For files this deletes the target, and for preferences it wipes the whole
 * preferences file. Data that depends on who is signed in is split by the user id from
 * DataLoader's login info, with a fixed fallback name when nobody is logged in. JSON is stored as
 * its text form, and arbitrary serializable objects are stored as upper-case hex of their Java
 * serialization.
 */
package com.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.daltezo.widget.BookselfAdapter;
import com.google.gson.Gson;
import com.zalratec.utils.IOUtils;
import com.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state of its own, so every method works the same on any instance; each call
 * reads and writes storage directly, with nothing kept in memory between calls.
 */
public class CacheHandler {

    public static final String dictUseInfo = "dictUseInfo";

    public static final String Dir_API = "api";
    public static final String Dir_Image = "image";
    public static final String Dir_Crashlog = "crashlog";
    public static final String Dir_Record = "record";
    public static final String Book_Import = "import";
    public static final String Dir_User = "user";

    /**
     * Public and mutable, so other code can replace or reset the shared instance that getInstance
     * hands out.
     */
    public static CacheHandler cacheHandler;

    /**
     * Lazily creates the single instance on first use and returns that same object afterwards, as
     * long as the field is not reassigned elsewhere.
     */
    public static CacheHandler getInstance(){
        if (cacheHandler == null) {
            cacheHandler = new CacheHandler();
        }
        return cacheHandler;
    }
    //章节更新缓存设置
    public void saveChaptersUpdateTime(Context c , String bookid , JSONArray time){
        //用户id
        LoginInfo logInfo = DataLoader.getInstance(c).getLoginInfo();
        // Files for a signed-out reader go under this fixed folder name, while the
        // preference-based bookshelf methods below fall back to an empty id, so the two stores are
        // keyed differently for that case.
        String userid = "nulluser";
        if(logInfo != null)
            userid = logInfo.userId;
        File rootP = CacheHandler.getInstance().getCacheDir(c);
        // The file path ends up as cacheRoot/userId/bookId, for example GZebook2C/42/1001 for user
        // 42 and book 1001 in the first package.
        File hasUpdate = new File(rootP.getPath() + "/" + userid);
        // mkdir creates only one level; this works because getCacheDir above has already made the
        // parent folder.
        if(!hasUpdate.exists())
            hasUpdate.mkdir();
        File updateTimeF = new File(hasUpdate , bookid);
        // Deleting first and then creating a fresh file means the new array fully replaces old
        // content and is never appended to it.
        if(updateTimeF.exists()){
            updateTimeF.delete();
        }
        try {
            updateTimeF.createNewFile();
            FileOutputStream outS = new FileOutputStream(updateTimeF);
            // The array is written as its JSON text; getChaptersUpdateTime parses that same text
            // back.
            outS.write(time.toString().getBytes());
            outS.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the user or book has no file yet, or when reading or parsing fails,
     * because each exception is only printed and jsArr keeps its initial null.
     */
    public JSONArray getChaptersUpdateTime(Context c , String bookid){
        JSONArray jsArr = null;
        //用户id
        LoginInfo logInfo = DataLoader.getInstance(c).getLoginInfo();
        String userid = "nulluser";
        if(logInfo != null)
            userid = logInfo.userId;
        File rootP = CacheHandler.getInstance().getCacheDir(c);
        File hasUpdate = new File(rootP.getPath() + "/" + userid);

        File updateTimeF = new File(hasUpdate , bookid);
        if(updateTimeF.exists()){
            try {
                FileInputStream inPS = new FileInputStream(new File(updateTimeF.getPath()));
                String str = IOUtils.toString(inPS , "utf-8");
                jsArr = new JSONArray(str);
            }catch (FileNotFoundException e){
                e.printStackTrace();
            }catch (IOException ex){
                ex.printStackTrace();
            }catch (JSONException exx){
                exx.printStackTrace();
            }
        }
        return jsArr;
    }
    //2B版书架TAB名称
    public void save2BBookshopTabNames(Context context , JSONArray jsArr){
        // The whole array is kept as one JSON string under "names"; passing null wipes this
        // preferences file.
        SharedPreferences sp = context.getSharedPreferences("ToBBookshopTabNames", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (jsArr == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("names", jsArr.toString());
            edit.commit();
        }
    }
    /**
     * With nothing stored, getString yields null and the JSONArray constructor fails on it; the
     * catch turns that into a null result.
     */
    public JSONArray get2BBookshopTabNames(Context context){
        SharedPreferences sp = context.getSharedPreferences("ToBBookshopTabNames", context.MODE_PRIVATE);
        JSONArray arrayJs = null;
        try {
            arrayJs = new JSONArray(sp.getString("names", null));
        }catch (Exception e){
            e.printStackTrace();
        }
        return arrayJs;
    }
    //友盟推送消息转存处理

        //记录接收消息
        public void saveUMPushMessage(Context context , String message){
            // Only the latest message is kept, because each call overwrites the single "message"
            // key; null clears it.
            SharedPreferences sp = context.getSharedPreferences("UMENG_PUSH_MESSAGE", context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            if (message == null) {
                edit.clear();
                edit.commit();
            } else {
                edit.putString("message", message);
                edit.commit();
            }
        }
        /**
         * Returns null when no message has been saved or after a clear.
         */
        public String getUMPushMessage(Context context){

            SharedPreferences sp = context.getSharedPreferences("UMENG_PUSH_MESSAGE", context.MODE_PRIVATE);
            String str = null;
            try {
                str = sp.getString("message", null);
            }catch (Exception e){
                e.printStackTrace();
            }
            return  str;

        }
        //记录手机token
        public void savePushToken(Context context , String message){
            // Stores the value under "token" in its own preferences file, separate from the
            // message store; null clears it.
            SharedPreferences sp = context.getSharedPreferences("UMENG_PUSH_TOKEN", context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            if (message == null) {
                edit.clear();
                edit.commit();
            } else {
                edit.putString("token", message);
                edit.commit();
            }
        }
        /**
         * Reads back the token saved by savePushToken, or null if none.
         */
        public String  getUMPushtoken(Context context){

            SharedPreferences sp = context.getSharedPreferences("UMENG_PUSH_TOKEN", context.MODE_PRIVATE);
            String str = null;
            try {
                str = sp.getString("token" , null);
            }catch (Exception e){
                e.printStackTrace();
            }
            return str;
        }
    //暂存已导入txt、zip、rar文件列表
    public void joinBookselfLocalImport(Context context , JSONArray jsArr){
        // The preferences file name is the user id plus a suffix, so each account keeps its own
        // import list; when nobody is logged in the name is just the suffix.
        String userId = "";
        if(DataLoader.getInstance(context).getLoginInfo() != null) {
            userId = DataLoader.getInstance(context).getLoginInfo().userId;
        }
        SharedPreferences sp = context.getSharedPreferences(userId + "_BookselfLocalImport", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (jsArr == null) {
            edit.clear();
            edit.commit();
        } else {
            // Existing entries come first and new ones are appended after them with no duplicate
            // check. For example, stored ["a.txt"] joined with ["b.zip","a.txt"] gives
            // ["a.txt","b.zip","a.txt"].
            JSONArray localArr = (JSONArray)getBookselfLocalImport(context);
            if(localArr == null || localArr.length() == 0){
                edit.putString("BookselfLocalBook", jsArr.toString());
            }else {
                JSONArray joinJsArr = new JSONArray();
                int i = 0;
                for(; i < localArr.length() ; i++){
                    joinJsArr.put(localArr.opt(i));
                }
                for(i = 0; i < jsArr.length() ; i++){
                    joinJsArr.put(jsArr.opt(i));
                }
                edit.putString("BookselfLocalBook", joinJsArr.toString());
            }
            edit.commit();
        }
    }
    //获取暂存已导入txt、zip、rar文件列表
    public JSONArray getBookselfLocalImport(Context context){
        String userId = "";
        if(DataLoader.getInstance(context).getLoginInfo() != null) {
            userId = DataLoader.getInstance(context).getLoginInfo().userId;
        }
        SharedPreferences sp = context.getSharedPreferences(userId + "_BookselfLocalImport", context.MODE_PRIVATE);
        JSONArray arrayJs = null;
        try {
            // An absent key falls back to an empty default that does not parse as an array, so the
            // catch leaves the result null rather than an empty array.
            arrayJs = new JSONArray(sp.getString("BookselfLocalBook", ""));
        }catch (Exception e){
            e.printStackTrace();
        }
        return arrayJs;
    }
    //暂存已导入txt、zip、rar文件列表,删除某个特定条目
    public void delBookselfBookFromLocalImport(Context context , String localPath){
        // A null or empty stored list means there is nothing to remove, so the stored data is left
        // untouched.
        JSONArray localArr = getBookselfLocalImport(context);
        if(localArr == null || localArr.length() == 0){
            return;
        }else {
            JSONArray tempArr = new JSONArray();
            for(int i = 0;i < localArr.length();i++){
                Object item = localArr.opt(i);
                // Matching ignores case, and every entry equal to localPath is dropped, not only
                // the first one; null items are dropped as well.
                if(item != null && !item.toString().equalsIgnoreCase(localPath)){
                    tempArr.put(item);
                }
            }
            // Clearing first makes the following join see an empty store, so tempArr is written as
            // the whole list instead of being appended to the old one; an empty tempArr is stored
            // as "[]".
            joinBookselfLocalImport(context , null);
            joinBookselfLocalImport(context , tempArr);
        }
    }
    //保存书架所有书籍
    public void saveBookself(Context context,JSONArray bookself){

        String userId = "";
        if(DataLoader.getInstance(context).getLoginInfo() != null) {
            userId = DataLoader.getInstance(context).getLoginInfo().userId;
        }
        // Per-user preferences file: the user id, or an empty id when signed out, plus a fixed
        // suffix.
        SharedPreferences sp = context.getSharedPreferences(userId + "_Bookself", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (bookself == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("Bookself", bookself.toString());
            edit.commit();
            // Message 6 is sent only when a list is saved, not when the store is cleared with
            // null.
            MessageManager.getInstance().sendMessage(6 , null);
        }
    }
    //获取书架所有书籍
    public JSONArray getBookself(Context context){
        String userId = "";
        if(DataLoader.getInstance(context).getLoginInfo() != null) {
            userId = DataLoader.getInstance(context).getLoginInfo().userId;
        }
        SharedPreferences sp = context.getSharedPreferences(userId + "_Bookself", context.MODE_PRIVATE);
        JSONArray arrayJs = null;
        try {
            // Returns null when nothing is stored or the stored text is not a JSON array.
            arrayJs = new JSONArray(sp.getString("Bookself", ""));
        }catch (Exception e){
            e.printStackTrace();
        }
        return arrayJs;
    }
    //保存书架结构
    public void saveBookShelfStructure(Context c , byte[] buffer){
        // This method, like getBookShelfStructure, uses the fixed signed-out folder name, which
        // matches the chapter update-time files but not the preference-based bookshelf list.
        String userId = "nulluser";
        if (DataLoader.getInstance(c).getLoginInfo() != null) {
            userId = DataLoader.getInstance(c).getLoginInfo().userId;
        }
        File userF = new File(CacheHandler.getInstance().getCacheDir(c) + "/" + userId);

        // Null or zero-length input deletes the stored structure file. The list overload below
        // never reaches this branch, because it always passes at least the two bytes of "[]".
        if(buffer == null || buffer.length == 0){
            //清除缓存
            File file = new File(userF, "bookshelf");
            if(file.exists()){
                file.delete();
            }
        }else {
            if (!userF.exists())
                userF.mkdir();
            // Writes to cacheRoot/userId/bookshelf; FileOutputStream replaces any previous
            // content.
            File file = new File(userF.getAbsolutePath(), "bookshelf");
            try {
                FileOutputStream outS = new FileOutputStream(file);
                outS.write(buffer);
                outS.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //保存书架结构
    public void saveBookShelfStructure(Context context , ArrayList<HashMap<String , Object>> structure){
        // Flattens the adapter's cell maps into a JSON-ready list: each image cell becomes its id
        // as a string, and each folder cell becomes a map with "books" (the ids of its contained
        // cells) and "title". Cells without "cellType", or with any other type, are skipped.
        ArrayList<Object> structBook = new ArrayList<Object>();
        if(structure != null && structure.size() > 0){
            for(HashMap<String , Object> eachM:structure){
                if(eachM.containsKey("cellType")){
                    // The cast assumes "cellType" holds an Integer; any other value type throws
                    // ClassCastException, which is not caught here.
                    int type = (Integer)eachM.get("cellType");
                    if(type == BookselfAdapter.CELL_TYPE_IMAGE){
                        structBook.add("" + eachM.get("id"));
                    }else if(type == BookselfAdapter.CELL_TYPE_FOLDER){
                        HashMap<String , Object> folderM = new HashMap<String, Object>();
                        // A folder cell must carry its child cells under "array"; each child
                        // contributes only its "id".
                        ArrayList<HashMap<String , Object>> booklist = (ArrayList<HashMap<String, Object>>)eachM.get("array");
                        ArrayList<String> ids = new ArrayList<String>();
                        for(int i =0;i < booklist.size();i++){
                            ids.add("" + booklist.get(i).get("id"));
                        }
                        folderM.put("books" , ids);
                        String title = "" + eachM.get("name");
                        folderM.put("title" , title);
                        structBook.add(folderM);
                    }
                }
            }
        }
        // Example: an image cell with id 12, then a folder named "A" holding ids 3 and 4,
        // serialize to ["12",{"books":["3","4"],"title":"A"}]; the key order inside the folder
        // object follows the HashMap.
        String jsonStr = new Gson().toJson(structBook);
        saveBookShelfStructure(context , jsonStr.getBytes());
    }
    //获取书架结构
    public JSONArray getBookShelfStructure(Context c){
        // Reads the same cacheRoot/userId/bookshelf file that saveBookShelfStructure writes.
        String userId = "nulluser";
        if (DataLoader.getInstance(c).getLoginInfo() != null) {
            userId = DataLoader.getInstance(c).getLoginInfo().userId;
        }
        File userF = new File(CacheHandler.getInstance().getCacheDir(c) + "/" + userId , "bookshelf");
        // The result always starts as an empty array, so callers get an empty array rather than
        // null when the file is missing or unreadable.
        JSONArray resuls = new JSONArray();
        try{
            JSONArray tempArr = Utils.jsonArrayParser(new FileInputStream(userF));
            if(tempArr != null && tempArr.length() > 0){
                for(int i = 0;i < tempArr.length();i++){
                    String item = tempArr.opt(i).toString();
                    // Entries whose text form is empty or the word null (in any case) are dropped,
                    // and the original element objects (strings or folder objects) are kept for
                    // the rest.
                    if(item != null && !item.equalsIgnoreCase("") && !item.equalsIgnoreCase("null")){
                        resuls.put(tempArr.opt(i));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return resuls;
    }
    //书籍阅读记录
    public void saveBookRecord(Context c , JSONObject object){
        //清理记录
        if(object == null){
            // A null record clears the whole history; messages 6 and 9 are still sent below with a
            // null payload.
            saveBookRecordList(c , null);
        }else {
            //添加记录
            //1.过滤书籍类型,isLocal
            if(object.optBoolean("isLocal"))
                return;
            // Only records whose "isbookshelf" string equals "1" are stored; this return and the
            // local-book return above also skip the messages at the end.
            if(!object.optString("isbookshelf").equalsIgnoreCase("1"))
                return;
            //2.获取已存储记录，getBookRecordList
            JSONArray list=getBookRecordList(c);

            // A missing or unparsable history starts over as an empty array.
            if(list == null) {
                list = new JSONArray();
            }
            // Copying "bookid" into "id" makes records that only carry bookid comparable by the
            // "id" key used in the duplicate check below; it changes the caller's object.
            if(object.has("bookid")){
                try {
                    object.put("id",object.optString("bookid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //3.去重处理
            if(list.length() > 0){
                // Rebuilds the list without any record whose id matches ignoring case, then
                // appends the new record. For example, with ids [5,7,9] saving id 7 gives [5,9,7],
                // so the newest record is always last; non-object entries are dropped.
                JSONArray tempArr = new JSONArray();

                for(int i = 0;i < list.length() ;i++){
                    JSONObject j = list.optJSONObject(i);
                    if (j == null)
                        continue;
                    if(!(object.optString("id").equalsIgnoreCase(j.optString("id")))){
                        tempArr.put(j);
                    }
                }
                tempArr.put(object);
                list = tempArr;
            }else {
                list.put(object);
            }
            //4.存储
            saveBookRecordList(c , list);
        }
        // Both messages go out after every stored record and after a clear; the object itself is
        // passed with message 6.
        MessageManager.getInstance().sendMessage(6 , object);
        MessageManager.getInstance().sendMessage(9, null);
    }

    /**
     * The history is shared across users: the preferences file name has no user id. Null wipes it.
     */
    public void saveBookRecordList(Context context, JSONArray object) {
        SharedPreferences sp = context.getSharedPreferences("BookRecordList", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (object == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("BookRecordList", object.toString());
            edit.commit();
        }
    }
    /**
     * Returns the last element, which saveBookRecord keeps as the most recently saved book, or
     * null when the history is empty or unreadable.
     */
    public JSONObject getBookRecord(Context context){
        JSONArray array = getBookRecordList(context);
        if(array != null && array.length() > 0)
            return array.optJSONObject(array.length() - 1);
        else
            return null;
    }

    /**
     * Returns null when no history is stored or it cannot be parsed.
     */
    public JSONArray getBookRecordList(Context context) {
        SharedPreferences sp = context.getSharedPreferences("BookRecordList", context.MODE_PRIVATE);
        JSONArray arrayJs = null;
        try {
            arrayJs = new JSONArray(sp.getString("BookRecordList", ""));
        }catch (Exception e){
            e.printStackTrace();
        }
        return arrayJs;
    }
    //分包名获取
    public void saveBookConfig(Context context , JSONObject bookConfig){
        // Each app package gets its own preferences file; any package not listed keeps the default
        // name.
        String spName = "BookConfig";
        switch (Utils.getPackNmae(context)){
            case "rmkj.android.daltezo":
                spName = "BookConfig";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "BookConfigToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "BookConfigToG";
                break;
        }
        SharedPreferences sp = context.getSharedPreferences(spName, context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (bookConfig == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("BookConfig", bookConfig.toString());
            edit.commit();
        }
    }
    /**
     * Reads the file chosen with the same package rule as saveBookConfig.
     */
    public JSONObject getBookConfig(Context context){
        String spName = "BookConfig";
        switch (Utils.getPackNmae(context)){
            case "rmkj.android.daltezo":
                spName = "BookConfig";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "BookConfigToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "BookConfigToG";
                break;
        }
        SharedPreferences sp = context.getSharedPreferences(spName, context.MODE_PRIVATE);
        JSONObject jsobj = null;
        try {
            jsobj = new JSONObject(sp.getString("BookConfig", ""));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Unlike most getters here, this one never returns null; a missing or broken config yields
        // an empty object.
        if(jsobj == null) {
            jsobj = new JSONObject();
        }
        return jsobj;
    }


    /**
     * The preferences file is picked per package, with the same package list as saveBookConfig.
     */
    public void saveLoginInfo(Context context, LoginInfo loginInfo){

        String spName = "LoginInfo";
        switch (Utils.getPackNmae(context)){
            case "rmkj.android.daltezo":
                spName = "LoginInfo";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "LoginInfoToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "LoginInfoToG";
                break;
        }

        SharedPreferences sp = context.getSharedPreferences(spName,
                context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Null logs out by wiping every stored field.
        if (loginInfo == null) {
            edit.clear();
            edit.commit();
        } else {
            // putString with a null value removes that key, so saving a LoginInfo whose userToken
            // is null makes getLoginInfo report nobody logged in.
            edit.putString("userToken", loginInfo.userToken);
            edit.putString("userName", loginInfo.userName);
            edit.putString("userId", loginInfo.userId);
            edit.putString("publickey", loginInfo.publickey);
            edit.putString("privatekey", loginInfo.privatekey);
            edit.commit();
        }

    }

    /**
     * Reads from the file chosen with the same package rule as saveLoginInfo.
     */
    public LoginInfo getLoginInfo(Context context) {

        String spName = "LoginInfo";
        switch (Utils.getPackNmae(context)){
            case "rmkj.android.daltezo":
                spName = "LoginInfo";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "LoginInfoToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "LoginInfoToG";
                break;
        }

        LoginInfo loginInfo = null;
        SharedPreferences sp = context.getSharedPreferences(spName,
                context.MODE_PRIVATE);
        // The presence of userToken alone decides whether someone is logged in; any other missing
        // field comes back as an empty string.
        if (sp.getString("userToken", null) != null) {
            loginInfo = new LoginInfo();
            loginInfo.userId = sp.getString("userId", "");
            loginInfo.userToken = sp.getString("userToken", "");
            loginInfo.userName = sp.getString("userName", "");
            loginInfo.publickey = sp.getString("publickey", "");
            loginInfo.privatekey = sp.getString("privatekey", "");
        }
        return loginInfo;
    }


    /**
     * Keeps the name and pwd pair in a package-specific preferences file; null clears both.
     */
    public void saveAutoInfo(Context context, AutoLoginInfo loginInfo){

        String spName = "AutoLoginInfo";
        switch (Utils.getPackNmae(context)) {
            case "rmkj.android.daltezo":
                spName = "AutoLoginInfo";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "AutoLoginInfoToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "AutoLoginInfoToG";
                break;
        }
        SharedPreferences sp = context.getSharedPreferences(spName,
                context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (loginInfo == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("name", loginInfo.name);
            edit.putString("pwd", loginInfo.pwd);
            edit.commit();
        }
    }

    /**
     * Reads the same package-specific file that saveAutoInfo writes.
     */
    public AutoLoginInfo getAutoLoginInfo(Context context) {

        String spName = "AutoLoginInfo";
        switch (Utils.getPackNmae(context)) {
            case "rmkj.android.daltezo":
                spName = "AutoLoginInfo";
                break;
            case "com.gzcbs.gzebook2b":
                spName = "AutoLoginInfoToB";
                break;
            case "com.gzcbs.gzebook2g":
                spName = "AutoLoginInfoToG";
                break;
        }

        AutoLoginInfo loginInfo = null;
        SharedPreferences sp = context.getSharedPreferences(spName,
                context.MODE_PRIVATE);
        // A stored "name" is required; without it the method returns null even if "pwd" exists.
        if (sp.getString("name", null) != null) {
            loginInfo = new AutoLoginInfo();
            loginInfo.name = sp.getString("name", "");
            loginInfo.pwd = sp.getString("pwd", "");
        }
        return loginInfo;
    }

    /*
     * 保存接口响应的userInfo
     */
    public void saveUserInfo(Context context, JSONObject userInfo) {
        // One preferences file shared by all users; the object is kept as JSON text under "info",
        // and null clears it.
        SharedPreferences sp = context.getSharedPreferences("UserInfo",
                context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        if (userInfo == null) {
            edit.clear();
            edit.commit();
        } else {
            edit.putString("info", userInfo.toString());
            edit.commit();
        }
    }

    /**
     * Returns null when nothing is stored or the text is not a JSON object.
     */
    public JSONObject getUserInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserInfo",
                context.MODE_PRIVATE);
        JSONObject userInfo = null;
        try {
            userInfo = new JSONObject(sp.getString("info", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    public File getBookDir(Context context, String bookName) {
        // A null bookName gives the shared "book" folder; otherwise the result is book/<bookName>,
        // with mkdirs creating both levels when needed.
        File cacheDir = new File(getInstance().getCacheDir(context),
                bookName == null ? "book" : "book/" + bookName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Same create-on-demand pattern as the other directory getters: it returns
     * cacheRoot/chapterCache and creates it if it is missing.
     */
    public File getBookChapterFileDir(Context context) {
        File cacheDir = new File(getInstance().getCacheDir(context),
                "chapterCache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns cacheRoot/listenerFile, created if absent.
     */
    public File getListenerFileDir(Context context) {
        File cacheDir = new File(getInstance().getCacheDir(context),
                "listenerFile");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
    /**
     * Resolves to cacheRoot/book/localBook, creating it through getBookDir.
     */
    public String getLocalBookDir(Context context) {
        return CacheHandler.getInstance().getBookDir(context, "localBook")
                .getAbsolutePath();
    }


    /**
     * With a null bookName this falls back to the same "book" folder as getBookDir(null), not a
     * screenshot folder.
     */
    public File getScreenshotPath(Context context, String bookName) {
        File cacheDir = new File(getInstance().getCacheDir(context),
                bookName == null ? "book" : "screenshot/" + bookName );
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }


    /**
     * True only for an existing directory; a missing path or a regular file gives false.
     */
    public boolean isBookDir(String tag) {
        File f = new File(tag);
        return f.isDirectory();
    }

    public File getCacheDir(Context context) {

        File root = null;

        // External storage is preferred whenever it reports mounted; otherwise data goes to the
        // app's internal cache directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = context.getCacheDir();
        }

        // The folder name under the root depends on the running package, so separate builds of the
        // app do not share files.
        String gzPath = "";
        switch (Utils.getPackNmae(context)) {
            case "rmkj.android.daltezo":
                gzPath = "GZebook2C";
                break;
            case "com.gzcbs.gzebook2b":
                gzPath = "GZebook2B";
                break;
            case "com.gzcbs.gzebook2g":
                gzPath = "GZebook2G";
                break;
        }
        File cacheDir = new File(root, gzPath);
        // The .nomedia entry is created only when the root folder itself is first made, so an
        // existing folder without one is left as it is.
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
            //在文件夹下添加.nomedia，阻止媒体库扫描
            File nomediaDir = new File(cacheDir, ".nomedia");
            if (!nomediaDir.exists()){
                nomediaDir.mkdirs();
            }
        }

        return cacheDir;
    }

    /**
     * Returns cacheRoot/import, creating it on demand.
     */
    public File getBookImportDir(Context context) {
        File cacheDir = new File(getInstance().getCacheDir(context), "import");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns cacheRoot/image, creating it on demand.
     */
    public File getImageCacheDir(Context context) {
        File cacheDir = new File(getCacheDir(context), "image");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns cacheRoot/downloadImage, kept apart from the general image cache.
     */
    public File getDownloadImageCacheDir(Context context) {
        File cacheDir = new File(getCacheDir(context), "downloadImage");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns cacheRoot/camera, the parent of the files made by getCameraImgPath.
     */
    public File getCameraDir(Context context) {
        File cacheDir = new File(getCacheDir(context), "camera");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Creates an empty jpg named after the current time in milliseconds, so two calls in the same
     * millisecond return the same file.
     */
    public File getCameraImgPath(Context context) {
        String p = new Date().getTime() + ".jpg";
        File f = new File(getCameraDir(context), p);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /**
     * Returns cacheRoot/crash, creating it on demand.
     */
    public File getCrashlogDir(Context context) {
        File cacheDir = new File(getCacheDir(context), "crash");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
    //序列化保存对象
    public static void saveObject(Context context,Object ser,String name) {
        // The preferences file name and the key are both the given name, so each saved object gets
        // its own file; readObject relies on this same pairing.
        try{
        SharedPreferences.Editor perferences = context.getSharedPreferences(name,Context.MODE_PRIVATE).edit();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Java serialization requires ser and everything it references to be Serializable;
        // otherwise writeObject throws, and the catch below only logs it, leaving nothing saved.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                byteArrayOutputStream);
            objectOutputStream.writeObject(ser);
        // The string holds upper-case hex, not Base64; readObject turns it back into bytes with
        // StringToBytes.
        String oAuthBase64String = bytesToHexString(byteArrayOutputStream.toByteArray());
        perferences.putString(name, oAuthBase64String);
        perferences.commit();
} catch (IOException e) {
        e.printStackTrace();
        Log.e("","保存obj失败");
        }
        }

    /**
     * 字节数组转化为大写16进制字符串
     * @param bArray
     * @return
     */
    public static String bytesToHexString(byte[] bArray) {
        // Null input gives null and an empty array gives an empty string, so these are told apart.
        if(bArray == null){
            return null;
        }
        if(bArray.length == 0){
            return "";
        }
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking with 0xFF turns a signed byte into 0..255. For example, byte -1 becomes 255,
            // which is "ff" and then "FF".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            // Single-digit values get a leading zero, so byte 5 becomes "05" and every byte always
            // takes exactly two characters.
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
    //反序列化获取对象
    public Object readObject(Context context,String name) {
        // Returns null when the key is missing, the stored string is empty, or deserialization
        // fails; a ClassNotFoundException occurs when the stored class is no longer present.
        try {
            SharedPreferences perferences = context.getSharedPreferences(name,Context.MODE_PRIVATE);
            // The file and key share the same name, matching how saveObject stores them.
            if(perferences.contains(name)){
                String userBase64 = perferences.getString(name, "");
                if(TextUtils.isEmpty(userBase64)){
                    return null;
                }
                // Reverses the hex encoding done in saveObject before the bytes are deserialized.
                byte[] stringToBytes = StringToBytes(userBase64);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        stringToBytes);
                ObjectInputStream objectInputStream = new ObjectInputStream(
                        byteArrayInputStream);
                return  objectInputStream.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 16进制表示的字符串转换为字节数组
     *
     * @param s
     *            16进制表示的字符串
     * @return byte[] 字节数组
     */
    public static byte[] StringToBytes(String s) {
        // Upper-casing first means lower-case hex such as "ff" is accepted, and the trim drops
        // surrounding whitespace.
        byte[] baKeyword = null;
        String str = s.toUpperCase().trim();
        // An odd length cannot form whole bytes, so the method returns null instead of an array.
        if (str.length() % 2 != 0){
            return null;
        }
        baKeyword = new byte[str.length() / 2];
        // Each pass reads two characters: i points at the high digit here and is advanced once
        // more below for the low digit.
        for (int i = 0; i < str.length(); i++) {
            char hex_char1 = str.charAt(i); // 两位一组，表示一个字节,将这两位数各变成0-15的数
            int int_ch; // 两位一组的前位
            if (hex_char1 >= '0' && hex_char1 <= '9')
                int_ch = (hex_char1 - 48) * 16; // 0 的Ascll - 48
            else if (hex_char1 >= 'A' && hex_char1 <= 'F')
                int_ch = (hex_char1 - 65 + 10) * 16; // A 的Ascll - 65
            else
                return null;
            // Advancing i inside the loop means the loop's own i++ then moves on to the next pair.
            i++;
            hex_char1 = str.charAt(i); // 两位一组的后位
            if (hex_char1 >= '0' && hex_char1 <= '9')
                int_ch += (hex_char1 - 48); // 0 的Ascll - 48
            else if (hex_char1 >= 'A' && hex_char1 <= 'F')
                int_ch += hex_char1 - 65 + 10; // A 的Ascll - 65
            else
                return null;
            // After the second increment i is odd, so i / 2 is the index of the current pair. For
            // example, "0A" gives 0*16+10 = 10 at index 0, and "FF" gives 255, which the byte cast
            // stores as -1.
            baKeyword[i / 2] = (byte) int_ch; // 8位字节有符号 -128- 127
        }
        return baKeyword;
    }
}
