/*
 * Shows one tab of the bookshelf as a draggable pull-to-refresh grid; for tag "1" outside the
 * consumer package it shows a paged questionnaire list instead, and it keeps its layout in sync
 * with the local cache and the server. A refresh calls loadData, which starts DataLoader tasks
 * with this fragment as listener; taskFinished stores each reply and, for the shelf list, runs
 * setData, which filters by tag, converts JSON to adapter maps, reapplies the cached sort
 * structure and ends in setGridData. Grid maps carry a cellType for a book, a folder (with an
 * "array" of child maps) or the trailing add cell, while locally imported files carry only
 * "localPath". Drag, rename and delete actions edit mDataArray in place, save the structure to
 * CacheHandler and set mNeedAsyncSubmit so that onPause uploads it. A Handler registered with
 * MessageManager in onCreate and removed in onDestroy lets other screens trigger refreshes, record
 * reloads and post-delete cleanup.
 */
package com.daltezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daltezo.adapter.ToBQuestionAdapter;
import com.daltezo.bean.BookFile;
import com.daltezo.widget.BookselfAdapter;
import com.daltezo.widget.BookselfBottomAdapter;
import com.daltezo.widget.PullToRefreshDragView;
import com.model.BookFileManager;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.Utils;
import com.widget.MsgDialog;
import com.widget.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class BookselfFragment extends BaseFragment {
		
	/**
	 * Column count handed to setRow on both the main grid and the folder grid.
	 */
	public static final int ROW = 3;
	
	PullToRefreshDragView mDragGridView;
	
	/**
	 * Set by a pull-to-refresh so the next questionnaire page replaces mTypeArr instead of being
	 * appended to it.
	 */
	boolean mIsRefresh;
	/**
	 * True only when the tag is "1" and the package is not the consumer one; the grid then shows
	 * questionnaires through mTobQuestionAdapter and mGridViewAdapter stays null.
	 */
	boolean mIsQuestionGrid;
	ToBQuestionAdapter mTobQuestionAdapter;
		
	int mDelParentPosition = -1;
	/**
	 * Set by any local edit of the shelf layout; onPause consumes it and uploads the cached
	 * structure once.
	 */
	boolean mNeedAsyncSubmit = false;
	/**
	 * While true, loadData first fetches the saved sort list; taskFinished clears it after that
	 * reply or its error, so the next loadData fetches the books themselves.
	 */
	boolean mNeedAsyncGet = true;
	
	HashMap<String, Object> mDataParams;
	/**
	 * Adapter rows for the main grid. Positions reported by the grid callbacks are used directly
	 * as indexes into this list.
	 */
	ArrayList<HashMap<String,Object>> mDataArray;
	BookselfAdapter mGridViewAdapter;
	
	ArrayList<BookFile> mBookFiles;
	
	String mTag;
	BookselfTabFragment tabFragment;
	
	/**
	 * Raw booklist from the last shelf reply; mTypeArr is the tag-filtered view of it that
	 * getBookById and updateBookShelf search.
	 */
	JSONArray mJsArr;
	JSONArray mTypeArr;
	
	String mDelId;  // 记录当前删除 书籍 ID
	BookselfBottomAdapter mBottomGridAdapter;
	
	/**
	 * Index in mDataArray of the folder opened by showBottomView, used later by modifyFolderName.
	 */
	int mFolderGridPosition;

	/**
	 * Zero-based page for the questionnaire request; reset on refresh, and raised only when more
	 * rows remain.
	 */
	int mPageIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tag "0" is the full shelf; other tags select items whose buytype matches, and
		// taskFinished later parses the tag as an int.
		mTag = getArguments().getString("tag");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Bookself);
		mDataParams = params;
		// The host activity must be a TabBarActivity; showBottomView and delFromArr drive the
		// folder header through this tab fragment.
		tabFragment = (BookselfTabFragment) ((TabBarActivity)mActivity).getFragment(BookselfTabFragment.class.getName());
		
		if("1".equalsIgnoreCase(mTag) && !Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
			mIsQuestionGrid = true;
		}
		
		// initView must run before the refresh and adapter calls below, since it inflates the
		// layout and creates mDragGridView and the adapter.
		initView();
		
		// The full shelf and the questionnaire list load from the server; other tabs are built at
		// once from the shelf array DataLoader already holds, plus local book files and reading
		// records.
		if("0".equalsIgnoreCase(mTag) || mIsQuestionGrid) {
			mDragGridView.startRefresh();
		} else {
			JSONArray arr = DataLoader.getInstance(mActivity).getBookselfArr();
			mTypeArr = getTypeArr(arr, mTag);
			mDataArray = changeToAdapterType(mTypeArr);
			mGridViewAdapter.setDataResList(mDataArray);
			
			mBookFiles = BookFileManager.getInstance(mActivity).getRefreshBookList();
			mGridViewAdapter.setBookFileList(mBookFiles);
			
			mGridViewAdapter.setBookRecordList(CacheHandler.getInstance().getBookRecordList(mActivity));
			
			mGridViewAdapter.notifyDataSetChanged();
		}
		
		// Message codes from MessageManager: 0 clears the data and rebuilds the grid with only
		// local imports and the add cell; 1 forces the sort-list fetch again and refreshes; 3
		// refreshes only when logged in; 9 reloads reading records; 16 removes a deleted book.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					mDataArray = null;
					mTypeArr = null;
					setGridData();
					mDragGridView.onRefreshComplete();
					break;
				case 1:
					mNeedAsyncGet = true; // 标记当前需要异步获取书架
					if(mDragGridView != null) {
						mDragGridView.startRefresh();
					}
					break;
				case 16:
					// 删除书籍成功
					if(mDataArray == null || mGridViewAdapter == null) {
						break;
					}
					// The id comes from msg.obj rather than the field because DeleteTask clears
					// mDelId right after sending; delFromArr compares against mDelId, so it must
					// be set first.
					mDelId = msg.obj.toString();
					delFromArr(mDataArray);
					mGridViewAdapter.setDataResList(mDataArray);
					mGridViewAdapter.notifyDataSetChanged();
					break;
				case 3:
					if (DataLoader.getInstance(mActivity).getLoginInfo() != null) {
						if(mDragGridView != null) {
							mDragGridView.startRefresh();
						}
					}
					break;
				case 9:
					if(mGridViewAdapter != null) {
						JSONArray recordLists = CacheHandler.getInstance().getBookRecordList(mActivity);
						mGridViewAdapter.setBookRecordList(recordLists);
						mGridViewAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
		MessageManager.getInstance().addHandler(mHandler);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(mNeedAsyncSubmit) {
			// The flag is cleared before the upload starts so a second pause does not resend the
			// same structure.
			mNeedAsyncSubmit = false;
			JSONArray sortlist = CacheHandler.getInstance().getBookShelfStructure(mActivity);
			HashMap<String, Object> params = new HashMap<String, Object>();
			if(Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) {
				// C端
				params.put("taskType", TaskType.TaskType_UserShelfMsgSubmit);
			} else {
				// B端
				params.put("taskType", TaskType.TaskType_ShelfMsgSubmit_toB);
			}
			params.put("params_sortlist", sortlist.toString());
			DataLoader.getInstance(mActivity).startTask(params, this);
		}
		
		// Drops any floating drag image left on screen when the user leaves mid-drag, for both the
		// main grid and the folder grid.
		if(mDragGridView != null) {
			mDragGridView.removeDragImage();
		}
		
		PullToRefreshDragView gridView = (PullToRefreshDragView)mMainLayout.findViewById(R.id.bottom_gridView);
		if(gridView != null) {
			gridView.removeDragImage();
		}
		
	}
		
	private void initView() {
		mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_bookself, null);
		
		initGridview();
	}
	
	private void initGridview() {
		mDragGridView = (PullToRefreshDragView)mMainLayout.findViewById(R.id.gridView);
		mDragGridView.setDividerHeight(Utils.dipToPixels(mActivity, 10));
		mDragGridView.setRow(ROW);
		mDragGridView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull resets paging and marks a refresh, so questionnaire results replace the
				// old list instead of appending to it.
				mIsRefresh = true;
				mPageIndex = 0;
				loadData();
			}
		});
		
		if(mIsQuestionGrid) {
			mTobQuestionAdapter = new ToBQuestionAdapter(mActivity, null);
			mDragGridView.setAdapter(mTobQuestionAdapter);
			// Load-more applies only to the questionnaire list; loadData uses mPageIndex as
			// advanced by taskFinished.
			mDragGridView.setOnRemoreListener(new PullToRefreshListView.OnRemoreListener() {
				@Override
				public void onRemore() {
					loadData();
				}
			});
		} else {
			mGridViewAdapter = new BookselfAdapter(this, mDataArray, mDragGridView, null);
			mDragGridView.setOnLongClickListener(new PullToRefreshDragView.OnLongClickListener() {
				
				@Override
				public void onClick(final int fromPosition, final int toPosition, boolean isDown, boolean isDelete, boolean isMove) {
					
					((TabBarActivity)mActivity).mTabBarView.setVisibility(isDown ? View.INVISIBLE : View.VISIBLE);
					
					((TabBarActivity)mActivity).findViewById(R.id.view_del).setVisibility(isDown ? View.VISIBLE : View.INVISIBLE);;
					// isDown shows the delete zone and hides the tab bar while an item is held;
					// isDelete means the item was dropped on that zone, and the book is removed
					// only after the user confirms.
					if(isDelete) {
						MsgDialog msgDialog = new MsgDialog(mActivity, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.bookself_del_book));
						msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {	
							@Override
							public void onClick() {
								
								// fromPosition indexes mDataArray directly. Maps without "id" are
								// local imports and are removed on the device only; all others
								// need a server delete.
								final HashMap<String, Object> delObj = mDataArray.get(fromPosition);
								if(!delObj.containsKey("id")) {
									// 本地导入图书
									String filePath = delObj.get("localPath") + "";
									CacheHandler.getInstance().delBookselfBookFromLocalImport(mActivity, filePath);
									
									if(mDataArray != null && mDataArray.size() > 0) {
										// The removal inside the for-each is followed at once by
										// break, so the iterator is not advanced after the list
										// changes.
										for(HashMap<String, Object> map : mDataArray) {
											if(map.containsKey("localPath")) {
												if(map.get("localPath").equals(filePath)) {
													mDataArray.remove(map);
													
													mGridViewAdapter.setDataResList(mDataArray);
													mGridViewAdapter.notifyDataSetChanged();

													break;
												}
											}
										}
									}
									
									// The copy in the import directory is deleted off the main
									// thread; its name is taken from the stored path, e.g. a path
									// ending in a.epub maps to a.epub inside the import directory.
									new Thread(new Runnable() {
										@Override
										public void run() {
											String iPath = CacheHandler.getInstance().getBookImportDir(mActivity).getPath();
											String importPath = iPath + "/" + new File(filePath).getName();
											File importFile = new File(importPath);
											if(importFile.exists()) {
												importFile.delete();
											}
										}
									}).start();
									
								} else {
									if(mDataArray != null) {
										// mDelId is held until DeleteTask finishes, because
										// taskFinished and onPostExecute use it to clean records,
										// files and the grid.
										mDelId = delObj.get("id")+"";
									}
									
									((BaseActivity)mActivity).showCustomDialog(Dialog_CanntCancel);
									
									HashMap<String, Object> params = new HashMap<String, Object>();
									if(Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) {
										// C端
										params.put("taskType", TaskType.TaskType_UserBookshelfDel);
									} else {
										// B端
										params.put("taskType", TaskType.TaskType_BookshelfDel_toB);
									}
									params.put("params_id", mDelId);
									DataLoader.getInstance(mActivity).startTask(params,BookselfFragment.this);
								}
								
							}
						});
						msgDialog.showDialog();
					} else {
						// A plain drag reorders only for two valid, different positions with the
						// target inside the data list, so drops past the end move nothing.
						if(fromPosition > -1 && toPosition > -1 && fromPosition != toPosition) {
							
							if(toPosition < mDataArray.size()) {
								mGridViewAdapter.reorderItems(fromPosition, toPosition);
							}
						}
					}
				}
			});
			mDragGridView.setAdapter(mGridViewAdapter);
		}
		
	}
	
	private void loadData() {
		// When not logged in, an empty shelf is shown at once; setGridData still adds local
		// imports and, for tag 0, the add cell.
		if (DataLoader.getInstance(mActivity).getLoginInfo() == null) {
			mDataArray = null;
			setGridData();
			mDragGridView.onRefreshComplete();
		} else {
			// For these two packages, tag "0" asks for the shelf and any other tag asks for the
			// questionnaire page in mPageIndex.
			if(Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") || Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
				if(mTag.equalsIgnoreCase("0")) {
					// B 端-> 书架
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_Bookshelf_toB);
					DataLoader.getInstance(mActivity).startTask(params, this);
					
				} else {
					// B 端->调查
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("taskType", TaskType.TaskType_Bookshelf_QuestionnList_toB);
					params.put("params_pageno", mPageIndex);
					DataLoader.getInstance(mActivity).startTask(params, this);
				}
			} else {
				
				// Other builds load in two steps: first the saved sort list, then the books via
				// mDataParams once taskFinished has cleared mNeedAsyncGet.
				if(mNeedAsyncGet) {
					// C端书架
					HashMap<String, Object> params = new HashMap<String, Object>();
					if(Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b")) {
						params.put("taskType", TaskType.TaskType_GetShelfMsg_toB);
					} else {
						params.put("taskType", TaskType.TaskType_UserGetShelfMsg);
					}
					DataLoader.getInstance(mActivity).startTask(params, this);
				} else {
					DataLoader.getInstance(mActivity).startTask(mDataParams, this);
				}
			}
		}
	}
	
	/**
	 * 设置书架数据，并标记需要异步提交
	 * @param data
	 */
	public void setData(ArrayList<HashMap<String, Object>> data){
		// Called after a local change to the grid; stores the list as given and defers the upload
		// to onPause.
		mDataArray = data;
		mNeedAsyncSubmit = true;
	}
	
	/**
	 * 修改文件夹名称
	 * @param name
	 */
	public void modifyFolderName(String name) {
		// The rename goes to the folder last opened through showBottomView, so that must have run
		// first.
		if(mDataArray != null && mDataArray.size() > 0) {
			mDataArray.get(mFolderGridPosition).put("name", name);
			mGridViewAdapter.setDataResList(mDataArray);
			mGridViewAdapter.notifyDataSetChanged();
			
			// 保存到本地
			CacheHandler.getInstance().saveBookShelfStructure(mActivity, mDataArray);
			
			// 异步上传
			mNeedAsyncSubmit = true;
		}
	}

	/**
	 * Opens or closes the folder grid for the folder at folderPosition in mDataArray; list holds
	 * that folder's child maps.
	 */
	public void showBottomView(boolean isShow, String folderNmae, final ArrayList<HashMap<String, Object>> list, final int folderPosition) {
		mFolderGridPosition = folderPosition;

		if(mDragGridView != null) {
			mDragGridView.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
		}
		
		if(isShow) {
			// The tab fragment shows the folder header with its name and child count, using 0 for
			// a null list.
			tabFragment.showBottomView(isShow, folderNmae, list == null ? 0 : list.size());
			((TabBarActivity)mActivity).findViewById(R.id.view_del).setVisibility(View.INVISIBLE);
			
			final PullToRefreshDragView gridView = (PullToRefreshDragView) mMainLayout.findViewById(R.id.bottom_gridView);
			gridView.setVisibility(View.VISIBLE);
			gridView.setRow(ROW);
			// A new folder adapter is built on each open so it reflects the current child list,
			// book files and reading records.
			mBottomGridAdapter = new BookselfBottomAdapter(this, mActivity, list, mBookFiles, CacheHandler.getInstance().getBookRecordList(mActivity));
			gridView.setAdapter(mBottomGridAdapter);
			gridView.setOnLongClickListener(new PullToRefreshDragView.OnLongClickListener() {
				
				@Override
				public void onClick(final int fromPosition, int toPosition, boolean isDown, boolean isDelete, boolean isMove) {
					
					((TabBarActivity)mActivity).mTabBarView.setVisibility(View.INVISIBLE);
					
					((TabBarActivity)mActivity).findViewById(R.id.view_del).setVisibility(isDown ? View.VISIBLE : View.GONE);;
					
					if(isDelete ) {
						
						MsgDialog msgDialog = new MsgDialog(mActivity, null, getString(R.string.confirm), getString(R.string.cancel), getString(R.string.bookself_del_book));
						msgDialog.setLeftBtnClickListener(new MsgDialog.LeftBtnClickListener() {  
							@Override
							public void onClick() {
								if(list != null) {
									// The folder position is recorded and the id is read from the
									// folder's child list, not from mDataArray.
									mDelParentPosition = folderPosition;
									mDelId = list.get(fromPosition).get("id")+"";
								}
								
								((BaseActivity)mActivity).showCustomDialog(Dialog_CanntCancel);
								
								HashMap<String, Object> params = new HashMap<String, Object>();
								if(Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") || Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
									// B
									params.put("taskType", TaskType.TaskType_BookshelfDel_toB);
								} else {
									// C
									params.put("taskType", TaskType.TaskType_UserBookshelfDel);
								}
								params.put("params_id", mDelId);
								DataLoader.getInstance(mActivity).startTask(params,BookselfFragment.this);
							}
						});
						msgDialog.showDialog();
					}
					
					// Moving a book out of the folder turns it back into a top-level book cell.
					if(isMove) {
						HashMap<String, Object> map = list.get(fromPosition);
						map.put("cellType", BookselfAdapter.CELL_TYPE_IMAGE);
						list.remove(fromPosition);
						mBottomGridAdapter.notifyDataSetChanged();
						
						// 将当前Item 添加到父列表
						mDataArray.set(mDataArray.size()-1, map);
						HashMap<String, Object> addItem = getAddItem();
						mDataArray.add(addItem);
						mGridViewAdapter.setDataResList(mDataArray);
						mGridViewAdapter.notifyDataSetChanged();
						
						// An emptied folder is removed from the main list and the folder view
						// closes, returning to the main grid with the tab bar shown.
						if(list.size() == 0) {
							// 文件夹已空
							mDataArray.remove(folderPosition);
							gridView.setVisibility(View.GONE);
							tabFragment = (BookselfTabFragment) ((TabBarActivity)mActivity).getFragment(BookselfTabFragment.class.getName());
							tabFragment.mMainLayout.findViewById(R.id.folter_veiw).setVisibility(View.GONE);
							((TabBarActivity)mActivity).mTabBarView.setVisibility(View.VISIBLE);
							if(mDragGridView != null)
								mDragGridView.setVisibility(View.VISIBLE);
						}
						
						// Saved locally at once; the server upload waits for onPause.
						CacheHandler.getInstance().saveBookShelfStructure(mActivity, mDataArray);
						// 需要异步
						mGridViewAdapter.notifyDataSetChanged();
						mNeedAsyncSubmit = true;
					}
				}
			});
		} else if(mMainLayout != null){
			((TabBarActivity)mActivity).findViewById(R.id.view_del).setVisibility(View.GONE);
			mMainLayout.findViewById(R.id.bottom_gridView).setVisibility(View.GONE);
		}
	}

	public void updateBookFile(){	
		// Rereads the book files on disk so the adapter reflects books added since; it needs
		// mGridViewAdapter, which the questionnaire grid lacks.
		mBookFiles = BookFileManager.getInstance(mActivity).getRefreshBookList();
	    mGridViewAdapter.setBookFileList(mBookFiles);
		mGridViewAdapter.notifyDataSetChanged();	
	}
	

	
	/**
	 * 将 JSONArray 类型转换成 ArrayList<HashMap<String,Object>>
	 * @param jsArr
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> changeToAdapterType(JSONArray jsArr) {
		// Items with a subbooklist become folder maps whose "array" holds their non-null children
		// as book maps; every other non-null object becomes a book map. Null or empty input gives
		// an empty list.
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
		if(jsArr != null && jsArr.length() > 0) {
			JSONObject book = null;
			for(int i = 0; i < jsArr.length(); ++i) {
				book = jsArr.optJSONObject(i);
				if(book != null) {
					if(book.has("subbooklist")) {
						// 文件夹
						HashMap<String, Object> item = getFolterItem(book);
						JSONArray folders = book.optJSONArray("subbooklist");
						ArrayList<HashMap<String, Object>> folderList = new ArrayList<HashMap<String,Object>>();
						if(folders != null && folders.length() > 0) {
							for(int j = 0; j < folders.length(); ++j) {
								JSONObject b = folders.optJSONObject(j);
								if(b != null) {
									folderList.add(getBookItem(b));
								}
							}
						}
						item.put("array", folderList);
						array.add(item);
					} else {
						array.add(getBookItem(book));
					}
				}
			}
		}
		return array;
	}

	public HashMap<String, Object> getAddItem() {
		HashMap<String, Object> addItem = new HashMap<String, Object>();
		addItem.put("cellType", BookselfAdapter.CELL_TYPE_ADD);
		return addItem;
	}
	
	/**
	 * Copies every key except subbooklist, whose books are converted separately by
	 * changeToAdapterType.
	 */
	private HashMap<String, Object> getFolterItem(JSONObject folterJsObj) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("cellType", BookselfAdapter.CELL_TYPE_FOLDER);
		Iterator<String> it = folterJsObj.keys();
		String key;
		while(it.hasNext()) {
			key = it.next();
			if(key.equalsIgnoreCase("subbooklist")) {
				continue;
			}
			item.put(key, folterJsObj.opt(key));
		}
		return item;
	}
	
	private HashMap<String, Object> getBookItem(JSONObject book){		
		HashMap<String, Object> item = new HashMap<String, Object>();
		Iterator<String> it = book.keys();
		String key;
		while(it.hasNext()) {
			key = it.next();
			item.put(key, book.opt(key));
		}
		// cellType is set after the copy, so it overrides any cellType key in the JSON.
		item.put("cellType", BookselfAdapter.CELL_TYPE_IMAGE);
		return item;
	}
	
	/**
	 * 返回 tag 区分的 类别的数据
	 * @param jsArr 全部数据
	 * @param tag 区分类型的参数 
	 * @return
	 */
	private JSONArray getTypeArr(JSONArray jsArr, String tag){
		// Example: with tag "2", only objects whose buytype is "2" (case-insensitive) are kept;
		// tag "0" keeps every non-null object.
		JSONArray arr = new JSONArray();
		if(jsArr != null && jsArr.length() > 0) {
			JSONObject obj = null;
			for(int i = 0; i < jsArr.length(); ++i) {
				obj = jsArr.optJSONObject(i);
				if(obj != null) {
					if("0".equalsIgnoreCase(tag)) {
						arr.put(obj);
					} else if(obj.optString("buytype").equalsIgnoreCase(tag)) {
						arr.put(obj);
					}
				}
			}
		}
		return arr;
	}

	/**
	 * 判断 是否存在 name 标签
	 * @param name
	 * @return
	 */
	public boolean checkFolderNameExist(String name){
		boolean exist = false;
		if(mDataArray != null && mDataArray.size() != 0){
			for(HashMap<String, Object> map:mDataArray){
				// 本地导入图书没有 cellType
				if(Integer.valueOf(BookselfAdapter.CELL_TYPE_FOLDER).equals(map.get("cellType"))){
					if(map.get("name").toString().equalsIgnoreCase(name)){
						exist = true;
						break;
					}
				}
			}
		}
		return exist;
	}
	
	/*
	 * jArr:要搜索的数组
	 * bookId: 书籍id
	 */
	public void resetJsonById(JSONArray jArr,String bookId){
		// Only the first match is blanked; the slot stays in place, so the other entries keep
		// their indexes and later optJSONObject calls skip it.
		for(int i=0;i<jArr.length();i++){
			JSONObject item = jArr.optJSONObject(i);
			if(item != null){
				String idString = item.optString("id");
				if(idString.equals(bookId)){
					try {
						jArr.put(i, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				
			}
		}
	}
	
	
	/*
	 * localCategories : 本地保存了当前层级书籍的排列规则
	 */
	public ArrayList<HashMap<String, Object>> updateBookShelf(JSONArray localCategories){
		// Rebuilds the grid order from the cached structure: entries that are not JSON objects are
		// book ids, and objects are folders with a title and a "books" id list. Books found in
		// mTypeArr go where the structure puts them, and books it does not place are appended
		// afterwards.
		ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		// A working copy of mTypeArr; each placed book is blanked in it, so the final loop adds
		// only leftovers, e.g. books A, B, C with structure ["B", {"title":"F","books":["A"]}]
		// give B, folder F holding A, then C.
		JSONArray copy = new JSONArray();
		if(mTypeArr != null && mTypeArr.length() != 0){
			
			for(int i=0;i<mTypeArr.length();i++){
				copy.put(mTypeArr.opt(i));
			}
			
			for(int i=0;i<localCategories.length();i++){
				//判断是普通图书还是文件夹
				if(localCategories.opt(i).toString().startsWith("{") == false){
					//本地保存的为 单本图书
					HashMap<String, Object> book = new HashMap<String, Object>();
					String bookId = localCategories.optString(i);
					JSONObject bookData = getBookById(bookId);
					// getBookById returns an empty object for unknown ids, so ids of books no
					// longer on the shelf are dropped here.
					if(bookData != null && bookData.keys().hasNext()){
						Iterator<String> it = bookData.keys();
						while (it.hasNext()) {
							String key = it.next();
							book.put(key, bookData.opt(key));
						}
						book.put("cellType", BookselfAdapter.CELL_TYPE_IMAGE);
						dataList.add(book);
						//从副本中移除该项,避免重复添加
						resetJsonById(copy,bookId);
					}else{
						continue;
					}
					
				}else{
					//本地保存的为 文件夹
					HashMap<String, Object> folderMap = new HashMap<String, Object>();
					ArrayList<HashMap<String, Object>> folderList = new ArrayList<HashMap<String, Object>>();
					JSONObject category;
					try {
						// An unparsable folder entry becomes an empty object, so it has no books
						// and is skipped.
						category = new JSONObject(localCategories.opt(i).toString());
					} catch (Exception e) {
						category = new JSONObject();
						e.printStackTrace();
					}
					JSONArray items = category.optJSONArray("books");
					if(items != null && items.length() > 0){
						for(int j=0;j<items.length();j++){
							HashMap<String, Object> tempMap = new HashMap<String, Object>();
							String bookId = items.optString(j);
							JSONObject bookData = getBookById(bookId);
							if(bookData != null && !bookData.optString("id").equalsIgnoreCase("")){
								Iterator<String> it = bookData.keys();
								while (it.hasNext()) {
									String key = it.next();
									tempMap.put(key, bookData.opt(key));
								}
								folderList.add(tempMap);
								resetJsonById(copy,bookId);
							}else{
								continue;
							}
						}
						// A folder whose books are all gone is not kept.
						if(folderList.size() > 0){
							folderMap.put("array", folderList);
							folderMap.put("name", category.optString("title"));
							folderMap.put("cellType", BookselfAdapter.CELL_TYPE_FOLDER);
							dataList.add(folderMap);
						}
					}
				}
			}
			
			for(int i=0;i<copy.length();i++){
				JSONObject bookData = copy.optJSONObject(i);
				if(bookData != null){
					HashMap<String, Object> book = new HashMap<String, Object>();
					Iterator<String> it = bookData.keys();
					while (it.hasNext()) {
						String key = it.next();
						book.put(key, bookData.opt(key));
					}
					book.put("cellType", BookselfAdapter.CELL_TYPE_IMAGE);
					dataList.add(book);
				}
			}
		}
		return dataList;
	}
	
	
	// 通过 ID 获取 书籍
	public JSONObject getBookById(String id) {
		// Linear scan of mTypeArr, case-insensitive on id; with no match it returns a new empty
		// object, never null, so callers test for keys or an id.
		JSONObject object = null;
		if(mTypeArr != null && mTypeArr.length() > 0) {
			for(int i = 0; i < mTypeArr.length(); ++i) {				
				object = mTypeArr.optJSONObject(i);
				if(object == null) {
					continue;
				}
				if(object.optString("id").equalsIgnoreCase(id)) {
					return object;
				}
			}
		}
		object = new JSONObject();
		
		return object;
	}
	
	public void setData(){
		// Only the consumer package filters the raw reply by tag; other builds use the list as is.
		// For tag 0 with a saved structure, the list is then reordered by that structure before
		// the grid is filled.
		if(Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) {
			mTypeArr = null;
			mTypeArr = getTypeArr(mJsArr, mTag);
		} else {
			mTypeArr = mJsArr;
		}
		mDataArray = changeToAdapterType(mTypeArr);
		if(mTag.equalsIgnoreCase("0")) {
			JSONArray array = CacheHandler.getInstance().getBookShelfStructure(mActivity);
			if(array == null || array.length() == 0){
				setGridData();
				return;
			}else{
				mDataArray = updateBookShelf(array);
			}
		}
		setGridData();
	}
	
	public void setGridData() {
		// Final step of every load: tag 0 also gets local imports and the add cell appended last,
		// which the folder move relies on.
		if(mDataArray == null) {
			mDataArray = new ArrayList<HashMap<String,Object>>();
		} 
		
		if("0".equalsIgnoreCase(mTag)) {
			addLocalImport();
			HashMap<String, Object> addItem = getAddItem();
			mDataArray.add(addItem);
		}
		
		// Drops null rows before the adapter sees them.
		Iterator<HashMap<String, Object>> iterator = mDataArray.iterator();
		while (iterator.hasNext()) {
			HashMap<String, Object> map = iterator.next();
			if(map == null) {
				iterator.remove();
				continue;
			}
		}
		
		if(mGridViewAdapter != null) {
			mGridViewAdapter.setDataResList(mDataArray);

			mBookFiles = BookFileManager.getInstance(mActivity).getRefreshBookList();
			mGridViewAdapter.setBookFileList(mBookFiles);
			
			JSONArray recordLists = CacheHandler.getInstance().getBookRecordList(mActivity);
			mGridViewAdapter.setBookRecordList(recordLists);

			mGridViewAdapter.notifyDataSetChanged();
			
			// 缓存书架结构
			if (DataLoader.getInstance(mActivity).getLoginInfo() != null) {
				CacheHandler.getInstance().saveBookShelfStructure(mActivity, mDataArray);
			}
		}
	}
	
	/**
	 * 本地导入图书
	 */
	public void addLocalImport() {
		// Every .pdf, .epub or .txt file directly in the import directory becomes a map holding
		// only its path; other files and subdirectories are ignored.
		String lcoalBookPath = CacheHandler.getInstance().getBookImportDir(mActivity).getPath();
		File lcoalBook = new File(lcoalBookPath);
		if (lcoalBook != null && lcoalBook.listFiles() != null && lcoalBook.listFiles().length > 0) {
			File[] files = lcoalBook.listFiles();
			String path;
			if (mDataArray == null) {
				mDataArray = new ArrayList<HashMap<String, Object>>();
			}
			for (File f : files) {
				if (f.isFile() && (f.getName().endsWith(".pdf") || f.getName().endsWith(".epub") || f.getName().endsWith(".txt"))) {
					path = f.getPath();
					mDataArray.add(getImportMap(path));
				}
			}
		}
	}
	
	public HashMap<String, Object> getImportMap(Object obj) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("localPath", obj);
		return map;
	}
	
	public void delFromArr(ArrayList<HashMap<String, Object>> fromArr) {
		Iterator<HashMap<String, Object>> iterator = fromArr.iterator();
		while (iterator.hasNext()) {
			HashMap<String, Object> map = iterator.next();
			// -1000 marks rows without cellType, such as local imports, which this method never
			// removes; add cells are also left alone.
			int cellType = -1000;
			
			if(map.containsKey("cellType")) {
				cellType = (Integer) map.get("cellType");
			}
			
			if(cellType == BookselfAdapter.CELL_TYPE_IMAGE) {
				if(map.get("id").equals(mDelId)) {
					iterator.remove();
				}
			} else if(cellType == BookselfAdapter.CELL_TYPE_FOLDER) {
				// Inside a folder every child whose id matches is removed; if the folder ends up
				// empty, it is removed and the open folder view is closed.
				ArrayList<HashMap<String, Object>> books = (ArrayList<HashMap<String, Object>>) map.get("array");
				Iterator<HashMap<String, Object>> bookIt = books.iterator();
				while (bookIt.hasNext()) {
					if(bookIt.next().get("id").equals(mDelId)) {
						bookIt.remove();
					}
				}
				if(books.size() == 0) {
					iterator.remove();
					mMainLayout.findViewById(R.id.bottom_gridView).setVisibility(View.GONE);
					tabFragment.mMainLayout.findViewById(R.id.folter_veiw).setVisibility(View.GONE);
					((TabBarActivity)mActivity).mTabBarView.setVisibility(View.VISIBLE);
				}
			}
		}
		// 缓存书架结构
		if("0".equalsIgnoreCase(mTag)) {
			CacheHandler.getInstance().saveBookShelfStructure(mActivity, mDataArray);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10013 refreshes only when the result lists at least one file, scrolling to the
		// top first; 10014 always refreshes.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10013:
				ArrayList<String> bookList = null;
				if(data != null) {
					bookList = data.getStringArrayListExtra("fileList");
				}

				if(bookList != null && bookList.size() > 0) {
					mDragGridView.scrollTo(0, 0);
					mDragGridView.startRefresh();
				}
				break;
				
			case 10014:
				mDragGridView.startRefresh();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void taskFinished(TaskType type, Object result) {
		super.taskFinished(type, result);
		// The sort-list fetch leaves the normal dialog alone, and a delete leaves the
		// non-cancelable dialog, which DeleteTask removes after the files are gone.
		if(type != TaskType.TaskType_UserGetShelfMsg && type != TaskType.TaskType_GetShelfMsg_toB) {
			((BaseActivity)mActivity).removeDialog(Dialog_Normal);
		}
		if(type != TaskType.TaskType_UserBookshelfDel && type != TaskType.TaskType_BookshelfDel_toB) {
			((BaseActivity)mActivity).removeDialog(Dialog_CanntCancel);
		}
		if(result instanceof Error) {
			// A failed sort-list fetch is not shown to the user: the flag is cleared and loadData
			// goes on to fetch the books with the existing cache.
			if(type == TaskType.TaskType_UserGetShelfMsg || type == TaskType.TaskType_GetShelfMsg_toB) {
				// 书架还未同步
				mNeedAsyncGet = false;
				// 继续加载书架
				loadData();
			} else {
				showTipsDialog(null, ((Error)result).getMessage());
				mDragGridView.onRefreshComplete();
				((BaseActivity)mActivity).removeDialog(Dialog_CanntCancel);
			}
		} else {
			JSONObject obj = null;
			if(result instanceof JSONObject) {
				obj = (JSONObject)result;
			}
			
			switch (type) {
			case TaskType_Bookself:
			case TaskType_Bookshelf_toB:
			{
				if(obj != null) {
					// Every returned book is marked isbookshelf "1" before setData uses it.
					mJsArr = obj.optJSONArray("booklist");
					if(mJsArr != null && mJsArr.length() > 0) {
						JSONObject itemObj = null;
						for(int i = 0; i < mJsArr.length(); ++i) {
							itemObj = mJsArr.optJSONObject(i);
							if(itemObj == null) {
								continue;
							}
							
							if(!itemObj.optString("isbookshelf").equals("1")) {
								try {
									itemObj.put("isbookshelf", "1");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
					setData();
				}
				mDragGridView.onRefreshComplete();
				
				// mTag must be numeric or this throws. After a load that leaves a tag above 0 empty,
				// a toast says so: tag 1 uses one string and any other positive tag uses the other.
				int tabTag = Integer.parseInt(mTag);
				if(tabTag > 0 && (mTypeArr == null || mTypeArr.length() == 0)) {
					String tip =  getString(tabTag == 1 ? R.string.bookself_nothas_monthly : R.string.bookself_nothas_monthlyrent);
					Toast.makeText(mActivity, tip, 0).show();
				}
	
				break;
			}
			case TaskType_UserBookshelfDel:
			case TaskType_BookshelfDel_toB:
				
				// 删除的书籍是当前阅读记录书籍，清空记录
				
				JSONObject record = CacheHandler.getInstance().getBookRecord(mActivity);
				// The deleted book is dropped from the record list only when it is the current
				// reading record, and message 6 carries the old record to listeners.
				if(record != null && record.optString("id").equalsIgnoreCase(mDelId)) {
					JSONArray arr = CacheHandler.getInstance().getBookRecordList(mActivity);
					if(arr != null && arr.length() > 0) {
						JSONArray tempArr = new JSONArray();
						JSONObject itemR = null;
						for(int i = 0; i < arr.length(); ++i) {
							itemR = arr.optJSONObject(i);
							if(itemR == null) {
								continue;
							}
							if(!itemR.optString("id").equalsIgnoreCase(mDelId)) {
								tempArr.put(itemR);
							}
						}
						
						CacheHandler.getInstance().saveBookRecordList(mActivity, tempArr);
						MessageManager.getInstance().sendMessage(6, record);
					}
				}
				
				// Deletes the book's directory and its .epub and .epub.tmp files in the
				// background; the grid is updated once that finishes.
				final DeleteTask dTask = new DeleteTask(null);
				dTask.execute(
					CacheHandler.getInstance().getBookDir(mActivity, mDelId).getPath()
					,CacheHandler.getInstance().getBookDir(mActivity, null) + "/" + mDelId + ".epub"
					,CacheHandler.getInstance().getBookDir(mActivity, null) + "/" + mDelId + ".epub.tmp"
				);

				// The changed structure is uploaded on the next pause.
				mNeedAsyncSubmit = true;
				
				break;
				
			case TaskType_UserGetShelfMsg:
			case TaskType_GetShelfMsg_toB:

				// Cleared first so the loadData below fetches the books instead of the sort list
				// again.
				mNeedAsyncGet = false;
				if(obj != null) {
					JSONArray sortlist = null;
					try {
						String string = obj.optString("sortlist");
						// Carriage returns and tabs are stripped before parsing; a missing or
						// unparsable sortlist saves an empty structure, so setData keeps the
						// server order.
						string = string.replaceAll("\r", "");
						string = string.replaceAll("\t", "");
						sortlist = new JSONArray(string);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(sortlist == null) {
						CacheHandler.getInstance().saveBookShelfStructure(mActivity, new byte[0]);
					} else {
						CacheHandler.getInstance().saveBookShelfStructure(mActivity, sortlist.toString().getBytes());
					}
				}
				loadData();
				
				break;
			case TaskType_commit_monthy_pay_combo: {
				// 订购成功
				Toast.makeText(mActivity, getString(R.string.put_to_monthy_pay_success), Toast.LENGTH_LONG).show();
				// 通知刷新
				MessageManager.getInstance().sendMessage(3, null);
				break;
			}
			case TaskType_Bookshelf_QuestionnList_toB:
				if(obj != null) {
					JSONArray array = obj.optJSONArray("questionnairelist");
					// Example: with totalnum 25, a first page of 10 rows keeps load-more on and
					// moves mPageIndex to 1; once 25 rows are held, load-more is turned off.
					if(mIsRefresh) {
						mTypeArr = array;
						mIsRefresh = false;
					} else {
						mTypeArr = Utils.joinJSONArray(mTypeArr, array);
					}
					
					if(mTypeArr != null && mTypeArr.length() < obj.optInt("totalnum")) {
						mDragGridView.setRemoreable(true);
						mPageIndex ++;
					} else {
						mDragGridView.setRemoreable(false);
					}
					
					mTobQuestionAdapter.setData(mTypeArr);
					mDragGridView.complete();
				}
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * Deletes the given files or directories, then returns the refreshed book file list for the
	 * adapter.
	 */
	class DeleteTask extends AsyncTask<String, Object, Object> {
		ProgressBar deBar;
	    String epubPath;
		String tmpPath;
		String path;
		
		public DeleteTask(ProgressBar bar) {
			deBar = bar;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
		
		public void cancelTask() {
			cancel(true);
		}
		
		
		@Override
		protected Object doInBackground(String... strs) {
			String[] str = strs;
			// Missing paths are skipped; directories go through Utils.deleteDir and plain files
			// through File.delete.
			if(str != null && str.length > 0) {
				for(int i = 0; i < str.length; ++i) {
					System.out.println("===file " + str[i]);
					File file = new File(str[i]);
					if(file.exists()) {
						if(file.isFile()) {
							file.delete();
						} else {
							Utils.deleteDir(str[i]);
						}
					}
				}
			}
			return BookFileManager.getInstance(mActivity).getRefreshBookList();
		}
		
		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);
			// Runs on the main thread. The id is sent in message 16 because the field is cleared
			// right after.
			mBookFiles = (ArrayList<BookFile>) result;
			mGridViewAdapter.setBookFileList(mBookFiles);
			MessageManager.getInstance().sendMessage(16, mDelId);
			
			mDelParentPosition = -1;
			mDelId = null;
			
			if(mBottomGridAdapter != null) {
				mBottomGridAdapter.notifyDataSetChanged();
			}
			
			((BaseActivity)mActivity).removeDialog(Dialog_CanntCancel);
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the handler added in onCreate so MessageManager stops delivering to this
		// fragment.
		MessageManager.getInstance().removeHandler(mHandler);
	}

}
