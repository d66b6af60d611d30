/*
 * Enumerates the kinds of request a caller can put under the "taskType" key of a parameter map
 * before passing it to DataLoader.startTask, as the share handler does with TaskType_FavAdd. The
 * constants have no fields or methods, so only their identity matters. Each name is its own
 * request kind, even where two names differ only by a suffix.
 */
package com.model;

/**
 * Declaration order fixes each constant's ordinal() and the order of values(). Adding new
 * constants at the end keeps the existing ordinals, while inserting one in the middle shifts every
 * later one.
 */
public enum TaskType {
	TaskType_AuthorFamousInfo, TaskType_GetServerTime, TaskType_EbookConfig, TaskType_Interes, TaskType_Bookself, TaskType_EnterpriseBookshop, TaskType_UserGetShelfMsg, TaskType_UserShelfMsgSubmit, TaskType_UserBookshelfDel, TaskType_UserReadHistory, TaskType_Grogress, TaskType_Bookfolder, TaskType_BookshelfSearch,

	TaskType_Bookshop, TaskType_SearchOption, TaskType_Searchoptiondel, TaskType_EbookSearch, TaskType_Theme, TaskType_Books, TaskType_EBookCategory, TaskType_Bookinfo, TaskType_Getbookinfo, TaskType_Comment, TaskType_CommentSubmit,

	TaskType_DL, TaskType_ShoppingCart, TaskType_AddToShoppingCar, TaskType_ShoppingCarDel, TaskType_ShoppingCarNum,

	TaskType_CheckStand, TaskType_Recharge, TaskType_MonthlyList, TaskType_MonthlyLSubmit, TaskType_Check, TaskType_Chapterbuy,

	TaskType_Personal, TaskType_Level, TaskType_Wallet, TaskType_BuyRecord, TaskType_Message, TaskType_MessageDetails, TaskType_Notes, TaskType_Notessubmit, TaskType_NotesDetail, TaskType_Fav, TaskType_BookReview,

	TaskType_Subscription, TaskType_Donate, TaskType_Feedback, TaskType_FeedbackSubmit, TaskType_Score, TaskType_Combo, TaskType_ComboCommit,

	TaskType_CommitComment, TaskType_GetValidateCode, TaskType_Register, TaskType_UserLogin, TaskType_EnterpriseLogin, TaskType_ValidatePhoneNum, TaskType_UpdatePsw, TaskType_FindPsw, TaskType_logout, TaskType_ToBLogout, TaskType_ChangeMyInfo,

	TaskType_BookComment, TaskType_AddToBookShlef, TaskType_MyInfo, TaskType_EnterprisePersonal, TaskType_FavAdd, TaskType_FavDel, TaskType_UserCompinfo, TaskType_EbookSysnews,

	TaskType_RechargeByPingPP, TaskType_MyGroupIcon, TaskType_NewsInfo, TaskType_BookmarkSubmit, TaskType_rechargeCardCommit, TaskType_BookCheckBuy, TaskType_BookmarkDelete, TaskType_BooknoteDelete, TaskType_BookTab,TaskType_discount_book,TaskType_BookmarkDetail,TaskType_GiftBag,TaskType_GiftBag_detail,
	
	TaskType_OrderCommit,TaskType_GetYoumaToken,TaskType_UserCompinfo2B,
	
	//toB的接口添加
	TaskType_EbookConfig_toB, TaskType_Logout_toB, TaskType_BookDetail_toB, TaskType_MyWallet_toB, TaskType_MyNote_toB, TaskType_MyNoteDetail_toB, TaskType_BookCommentCommit_toB, TaskType_BookComment_toB, TaskType_BuyEnSure_toB, TaskType_Buy_toB, TaskType_NewInfo_toB, TaskType_SuggestionFeedback_toB, TaskType_SuggestionFeedbackCommit_toB, TaskType_MyGood_toB, TaskType_Bookshelf_toB,
	
	/**
	 * Kinds ending in _toB are separate constants from their unsuffixed counterparts, such as
	 * TaskType_Bookshelf and TaskType_Bookshelf_toB, so code that switches on one does not match
	 * the other.
	 */
	TaskType_Bookshelf_QuestionnList_toB,
	
	TaskType_GetShelfMsg_toB, TaskType_ShelfMsgSubmit_toB, TaskType_Bookshelfadd_toB, TaskType_BookshelfDel_toB, TaskType_BookmarkSubmit_toB, TaskType_BookmarkDelete_toB, 
	
	TaskType_Notessubmit_toB, TaskType_BooknoteDelete_toB, TaskType_UserShelfMsgSubmit_toB, TaskType_AddToBookShlef_toB, TaskType_BookCheckBuy_toB, TaskType_BookmarkDetail_toB, TaskType_NotesDetail_toB, 
	
	TaskType_five_discount_giftbag, TaskType_open_monthly_pay_combo, TaskType_commit_monthy_pay_combo, TaskType_the_third_part_login, TaskType_ChangeMyInfo_2b, TaskType_GetPushMessage_2b, TaskType_EnterpriseNoticelink, TaskType_ReadLog_toB, TaskType_ReadOut_toB,

	TaskType_the_monthy_recent,
	
	//获取订阅书籍列表
	TaskType_dingyue_book,
	
	//取消订阅接口
	TaskType_cancel_dingyue,
	
	//toB上架接口
	TaskType_putto_shelf_toB,
	
	//获取章节列表
	TaskType_chapterlist,
	
	/**
	 * This constant is distinct from TaskType_Chapterbuy; the two are not aliases.
	 */
	TaskType_Chapterbuy1,
	
	TaskType_Getbookinfo_toG_toB,
	
	//与测听章节内容相关
	TaskType_listencontent,
	/**
	 * The last constant has no trailing comma, so a comma must be added here before another
	 * constant is appended.
	 */
	TaskType_EbookListen
}
