/*
 * Plain holder for a user's account and profile fields, filled through one of four constructors
 * and a few setters.
 */
package cn.dorvemex.feverenglish.user;

public class UserInfo {

	public String mUid = null;
	public String mNickName = null;
	public String mUserName = null;
	public String mAccessToken = null;
	public String mPhoneNumber = null;
	public int mInviteMsg;
	public  int mSysMsg;
	public String mIntroduction = null;
	public String mTag = null;
	public String mTool = null;
	/**
	 * Starts at -1, unlike the message counters, which start at 0.
	 */
	public int mPointValue = -1;
	public String mAvatar = null;
	public String mGender = "0";
	public String mBirthday = "1990- 01- 01";
	public String mLevel;
	public boolean mGradeUpdate;
	public boolean mPublisherUpdate;
	
	public UserInfo() {

	}

	public UserInfo(String uid, String userName, String accessToken,
			String phoneNumber) {
		super();
		this.mUid = uid;
		this.mUserName = userName;
		this.mAccessToken = accessToken;
		this.mPhoneNumber = phoneNumber;
	}

	/**
	 * Fills only profile fields, so mUid, mUserName, mAccessToken and mPhoneNumber stay null.
	 */
	public UserInfo(String avatar, String nickName, String introduction,
			String familyTag, String parentTool, String gender, String birthday) {

		this.mAvatar = avatar;
		this.mNickName = nickName;
		this.mIntroduction = introduction;
		this.mTag = familyTag;
		this.mTool = parentTool;
		this.mGender = gender;
		this.mBirthday = birthday;
	}

	/**
	 * Copies uid and the profile fields only, so a copy of a logged-in user has null mAccessToken,
	 * mPhoneNumber and mUserName, zero counters, mPointValue -1 and false flags. It reads the
	 * fields of user directly, so a null argument throws NullPointerException.
	 */
	public UserInfo(UserInfo user) {

		this.mUid = user.mUid;
		this.mAvatar = user.mAvatar;
		this.mNickName = user.mNickName;
		this.mIntroduction = user.mIntroduction;
		this.mTag = user.mTag;
		this.mTool = user.mTool;
		this.mGender = user.mGender;
		this.mBirthday = user.mBirthday;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public void setInviteMsg(int num) {
		this.mInviteMsg = num;
	}
	public void setSysMsg(int num) {
		this.mSysMsg = num;
	}

	public void setIntroduction(String introduction) {
		this.mIntroduction = introduction;
	}
	
	

}
