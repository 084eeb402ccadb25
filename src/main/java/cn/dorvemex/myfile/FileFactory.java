/*
 * Reads one opened data file whose 64-byte header locates JSON blocks and binary resources, and
 * returns them as JSON objects, bitmaps or raw sound bytes. Callers open a path and then call
 * check, which parses the header into mHead and hands the file and its encrypt value to FileHelp.
 * Every later read goes through FileHelp's static state, so nothing can be read until check
 * succeeds. Each block starts with a 12-byte head whose first int is a size and whose int at
 * offset 8 is a resource address. The payload follows that head.
 */
package cn.dorvemex.myfile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.dorvemex.feverenglish.MyFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileFactory
{
	public static final int MODULE_HEAD_SIZE = 12;
	private static final int HEAD_SIZE = 64;
	private static final int RES_HEAD_SIZE = 12;
	private static FileFactory mInstance = null;
	private RandomAccessFile mRaf = null;
	private String mFilename = "";
	private Head mHead = new Head();
	private int mCurSectAdr = 0;	// 当前章节的文件地址
	
	// 打开文件
	// filename: 相对于ap目录的文件路径，如test/unit1.rdg，注意不要用斜杠打头
	public boolean open(String filename) 
	{
		boolean ret = false;
		try 
		{
			// The file is opened read-only. If this throws, mRaf and mFilename keep their previous
			// values and false is returned.
			mRaf = new RandomAccessFile(getFilepath(filename), "r");
			mFilename = filename;
			ret = true;
		} catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	public static FileFactory getInstance()
	{
		// The instance is created on the first call. Every caller then shares it, along with its
		// open file and current section offset.
		if (mInstance == null) mInstance = new FileFactory();
		return mInstance;
	}
	
	public void release()
	{
		// FileHelp is cleared first so it stops reading from the file that is about to close. mRaf
		// is set to null only if close succeeds.
		FileHelp.clearFileInfo();
		if (mRaf != null)
		{
			try 
			{
				mRaf.close();
				mRaf = null;
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean check()
	{
		boolean ret = false;
		if (mRaf != null)
		{
			// The header is read from the current file position, which is the start of the file
			// right after open, so check belongs directly after open.
			byte[] buffer = new byte[HEAD_SIZE];
			try {
				mRaf.read(buffer, 0, HEAD_SIZE);
				// These are three two-byte little-endian chars from bytes 0-5. They must equal
				// "RDG", or the file is rejected and FileHelp is left unset.
				mHead.suffix = new String(FileHelp.byteToChars(buffer, 0, 3));
				mHead.encrypt = FileHelp.byteToShort(buffer, 6);
				mHead.toolVer = FileHelp.byteToInt(buffer, 8);
				mHead.subject = FileHelp.byteToShort(buffer, 16);
				mHead.grade = FileHelp.byteToShort(buffer, 18);
				mHead.dataVer = FileHelp.byteToInt(buffer, 32);
				mHead.dataHeadAdr = FileHelp.byteToInt(buffer, 48);
				mHead.dataCatalogAdr = FileHelp.byteToInt(buffer, 52);
				mHead.dataModuleAdr = FileHelp.byteToInt(buffer, 56);
				mHead.resourcesAdr = FileHelp.byteToInt(buffer, 60);
				
				if (!mHead.suffix.equals("RDG"))
					Log.i("TAG", "factory check false, not RDG file");
				else
				{
					// From here on, FileHelp decodes every read using this encrypt value.
					FileHelp.setFileInfo(mRaf, mHead.encrypt);
					ret = true;
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * Reads the JSON block at dataHeadAdr into a head the caller supplies, so head must not be
	 * null. Unlike the private getModuleJson, head.size keeps the raw size field. The payload is
	 * that size minus 8: a field of 108 gives 100 bytes, read as 50 two-byte chars.
	 */
	public JSONObject getHeadJson(ModuleHead  head)
	{
		byte[] buffer = new byte[RES_HEAD_SIZE];
		FileHelp.readNByte(buffer, RES_HEAD_SIZE, mHead.dataHeadAdr);
		head.size = FileHelp.byteToInt(buffer, 0);
		head.resAdr = FileHelp.byteToInt(buffer, 8);
		
		int strSize = head.size - 8;
		int strAdr = mHead.dataHeadAdr + RES_HEAD_SIZE;
		if (!isValidSize(strSize, strAdr))
			return null;
		char[] strData = new char[strSize/2];
		FileHelp.readNChar(strData, strSize/2, strAdr);

		String strJson = new String(strData);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject (strJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	public JSONObject getCatalogJson()
	{
		// The catalog block's address comes straight from the header. Passing null makes the
		// helper use a scratch head.
		return getModuleJson(mHead.dataCatalogAdr, null);
	}
	
	// 获取当前章节的json数据
	public JSONObject getModuleJson(ModuleHead head)
	{
		// Reads at dataModuleAdr plus the current section offset, so call setSectAdr first to
		// choose a section. With the default offset 0, it reads at dataModuleAdr itself.
		return getModuleJson(head, mCurSectAdr);
	}
	
	private JSONObject getModuleJson(ModuleHead head, int sectAdr)
	{	
		return getModuleJson(mHead.dataModuleAdr + sectAdr, head);
	}
	
	/**
	 * Measures any section without changing mCurSectAdr. It returns the character count of the
	 * "sents" array's JSON text, or 0 when the block can't be read or has no such entry.
	 */
	public int getContentLength(int sectAddr)
	{
		ModuleHead head = new ModuleHead();
		JSONObject jData = getModuleJson(head, sectAddr);
		if (jData == null) return 0;
		JSONArray jSents = (JSONArray) jData.opt("sents");
		return jSents == null ? 0 : jSents.toString().length();
	}
	
	// 从文件读取图片数据
	public Bitmap getImageBitmap(long imgAdr)
	{
		BitmapFactory.Options opts=new BitmapFactory.Options();  
		// RGB_565 stores two bytes per pixel with no alpha, which is half the memory of the
		// default config.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
        // res head
        byte[] resHeadBuf = new byte[RES_HEAD_SIZE];
        
        FileHelp.readNByte(resHeadBuf, RES_HEAD_SIZE, imgAdr);
        // The size field counts 8 more bytes than the payload after the 12-byte head. For example,
        // 5008 gives 5000 image bytes read from imgAdr + 12.
        int iSize = FileHelp.byteToInt(resHeadBuf, 0) - 8;

        if (!isValidSize(iSize, imgAdr + RES_HEAD_SIZE))
            return null;
        byte[] buffer = new byte[iSize];
        FileHelp.readNByte(buffer, iSize, imgAdr + RES_HEAD_SIZE);
        // decodeByteArray returns null when the bytes don't form a decodable image.
        return BitmapFactory.decodeByteArray(buffer, 0, iSize, opts);
	}
		
	// 从文件读取声音数据
	public byte[] getSoundByteArray(long sndAdr)
	{
        // res head
		byte[] resHeadBuf = new byte[RES_HEAD_SIZE];
        
        FileHelp.readNByte(resHeadBuf, RES_HEAD_SIZE, sndAdr);
        // Uses the same layout as images. The bytes are returned as stored, with no decoding
        // beyond FileHelp's.
        int iSize = FileHelp.byteToInt(resHeadBuf, 0) - 8;

        // read byte data from file
        if (!isValidSize(iSize, sndAdr + RES_HEAD_SIZE))
            return null;
        byte[] buffer = new byte[iSize];
        FileHelp.readNByte(buffer, iSize, sndAdr + RES_HEAD_SIZE);
        
        return buffer;
	}
	
	/**
	 * This offset is relative to dataModuleAdr, not an absolute file address.
	 */
	public void setSectAdr(int sectAdr)
	{
		mCurSectAdr = sectAdr;
	}
	
	public int getSectAdr()
	{
		return mCurSectAdr;
	}
	
	
	public String getFilename() {
		return mFilename;
	}

	private class Head
	{
		public String suffix;
		public short encrypt;
		public int toolVer;
		public short subject;
		public short grade;
		public int dataVer;
		public int dataHeadAdr;
		public int dataCatalogAdr;
		public int dataModuleAdr;
		public int resourcesAdr;
		/**
		 * These defaults stay in effect until check fills the fields from the file header.
		 */
		public Head()
		{
			suffix = "RDG";
			encrypt = 0;
			toolVer = 1;
			subject = 3;
			grade = 0;
			dataVer = 0;
			dataHeadAdr = 256;
			dataCatalogAdr = 0;
			dataModuleAdr = 0;
			resourcesAdr = 0;
		}
	}
	
	/**
	 * The JSON readers set size and resAdr from the block head. Nothing in this class sets tag or
	 * type.
	 */
	public static class ModuleHead
	{
		public int size;
		public short tag;
		public short type;
		public int resAdr;
	}
	
	public static class Sentence
	{
		public String enRole = "";  
		public String cnRole = "";
		public String en = ""; 
		public String cn = ""; 
		public String enSnd = "";
		public int time = 0;
	}

	public static class Role
	{
		public String en = "";
		public String cn = "";
		public int[] roles;
	}
	
	public static class DialogInfo
	{
		public int roleCount;
		public ArrayList<Sentence> sents;
		public ArrayList<Role> roles;
	}
	
	
	// 器件路径不能带'/'，RelPath：相对于ap目录的相对路径
	private String getFilepath(String RelPath)
	{
		return MyFactory.getApPath() + RelPath;
	}
	
	// 数据大小必须非负且不超出文件末尾
	private boolean isValidSize(int size, long adr)
	{
		if (size < 0 || adr < 0 || mRaf == null) return false;
		try {
			// For a file of length 1000 with adr 900, a size of 100 fits and 101 does not. This
			// check, together with the negative test, stops a bad size field from allocating or
			// reading past the end of the file.
			return size <= mRaf.length() - adr;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private JSONObject getModuleJson(int address, ModuleHead head)
	{
		byte[] buffer = new byte[RES_HEAD_SIZE];		
		// If the block head can't be read, this overload returns null.
		if (FileHelp.readNByte(buffer, RES_HEAD_SIZE, address) == -1)
			return null;
		
		if (head == null) head = new ModuleHead();
		
		// Here head.size already excludes the extra 8 bytes, so it is the payload byte count.
		head.size = FileHelp.byteToInt(buffer, 0) - 8;
		head.resAdr = FileHelp.byteToInt(buffer, 8);
		
		int strSize = head.size;
		int strAdr = address + RES_HEAD_SIZE;
		if (!isValidSize(strSize, strAdr))
			return null;
		// The payload is read as two-byte chars, so an odd size drops its last byte.
		char[] strData = new char[strSize/2];
		FileHelp.readNChar(strData, strSize/2, strAdr);

		String strJson = new String(strData);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject (strJson);
		} catch (JSONException e) {
			// Malformed JSON is logged, and null is returned.
			e.printStackTrace();
		}
		return jsonObject;
	}

}
