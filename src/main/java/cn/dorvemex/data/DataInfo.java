/*
 * Plain holder types with public fields for books, publisher and grade entries, scores, rankings,
 * messages, recorded works and invites. MyDatabase fills and stores the book, publisher, message,
 * work and invite types, and none of them holds logic beyond field assignment.
 */
package cn.dorvemex.data;

/**
 * @Description 数据结构
 */
public class DataInfo {
	public static class BookInfo
	{
		public int id;		// 书id
		public int pid;		// 出版社id
		public int grade;	// 年级id
		public String name;		// 名称
		public String cover;	// 封面
		public String filename;	// 文件名
		/**
		 * MyDatabase sets this to 2 on every book it reads back from the book table, and does not
		 * store it.
		 */
		public int state;		// 状态 2:已下载
	}
	
	public static class PublishInfo
	{
		/**
		 * Used for both grade and publisher entries; the two lists differ only by the type column
		 * MyDatabase writes.
		 */
		public PublishInfo(int idValue, String namestr) {
			id = idValue;
			name = namestr;
		}
		public int id;			// 出版社|年级id
		public String name;		// 名称
	}
	
	public static class BookScore
	{
		public String score = "";
		public int bookId;
	}
	
	public static class RankInfo	// 排行信息
	{
		public String username;
		public String avatar;
		public String score;
		public int index;	// 名次
	}
	
	public static class MessageInfo
	{
		public int id;
		public long time;	// 时间戳
		public int type;
		public String msg;
		public String uid;
	}
	
	public static class WorkInfo
	{
		public String filename;
		public int sectAdr;	// 录音段的起始地址
		public String name;
		public int dialog;		// 对话数
		public long time;
		public String uid;
	}
	
	public static class InviteInfo
	{
		public int id;
		public String invite_uid;
		public String invitee_uid;
		public String avatar;
		public int state;
		public int time;
		public String content;
		public String dialog;
		public String speech;
	}
}
