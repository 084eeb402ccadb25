/*
 * Holds one file and an encrypt value as static state set by FileFactory.check. It reads byte
 * ranges from that file with optional XOR decoding, and turns little-endian bytes into ints,
 * shorts and chars. Every read seeks the shared file, so only one reader may use it at a time.
 * Reads return -1 until setFileInfo has supplied a file.
 */
package cn.dorvemex.myfile;

import android.util.Log;

import java.io.RandomAccessFile;

// 用了一个单文件单线程读数据
public class FileHelp
{
	private static final int SW_PWD_SIZE = 256;
	private static RandomAccessFile mRaf = null;   // 当前文件
	private static short mEncrypt = 0;             // 加密类型

	// 没有异常处理，只打印日志
	private static void myLog(char cLevel, String str)
	{
		final String TAG = "FileHelp";
		switch(cLevel)
		{
		case 'e':
			Log.e(TAG, str);
			break;
		case 'i':
			Log.i(TAG, str);
			break;
		case 'w':
			Log.w(TAG, str);
			break;
		default:
			break;
		}
	}

	public static void setFileInfo(RandomAccessFile raf, short encrypt)
	{
		mRaf = raf;
		mEncrypt = encrypt;
	}

	public static void clearFileInfo()
	{
		// Only the file is cleared. mEncrypt keeps its last value until the next setFileInfo.
		mRaf = null;
	}

	// ------------------------- file read data ------------------------
	// 密码数据（SW_PWD_SIZE个值）
	private final static short[] Password0 = new short[SW_PWD_SIZE];

	// 数据加密，RandData：数据地址，DataSize：数据大小，PwdSeek：密码偏移值，type：密码类型
	private static void dataEncrypt(byte[] RandData, int DataSize, long PwdSeek, int type)
	{
		short[] tmpPwd = null;
		switch (type) {
		case 1: tmpPwd = Password0; break;
		default: myLog('e', "[swDataEncrypt] type error"); break;
		}

		int iLoop;
		for (iLoop=0; iLoop<DataSize; ++iLoop)
		{
			// Only bytes whose file position (PwdSeek + iLoop) is at least SW_PWD_SIZE are XORed.
			// The key index is that position mod 256, so file byte 300 uses entry 44.
			if (iLoop+PwdSeek >= SW_PWD_SIZE)
			{
				int index = (int) ((iLoop + PwdSeek) % SW_PWD_SIZE);
				RandData[iLoop] ^= (byte) tmpPwd[index];
			}
		}
	}

	// 从文件读数据到缓冲区并解密
	private static int readEncrypt(byte[] buf, long offset, int size)
	{
		int ret = -1;

		if (mRaf == null)
		{
			myLog('e', "[readEncrypt] raf is null");
			return ret;
		}

		try
		{
			mRaf.seek(offset);
			int iRet = mRaf.read(buf, 0, size);
			// Any read shorter than size counts as failure, so stopping at end of file yields -1
			// rather than a partial buffer.
			if (iRet < 0 || iRet <= (size-1) )
			{
				myLog('e', "[readEncrypt] read error, offset=" + offset + ", size=" + size);
				return ret;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return ret;
		}

		// Decoding is keyed by file offset, so the same bytes decode the same way whatever range
		// they are read in.
		if (mEncrypt != 0)
			dataEncrypt(buf, size, offset, mEncrypt);

		ret = 0;
		return ret;
	}

	// 把byte[]转chars
	public static void arrayByteToChars(byte[] src, int srcPos, char[] dest, int destPos, int len)
	{
		// len counts bytes. Each pair becomes one char, low byte first, so 0x41,0x00 gives 'A'.
		for(int i=0; i<len; i+=2)
		{
			dest[i/2+destPos] = (char) ( ((src[srcPos+i]<<0 ) & 0xff) |
					                     ((src[srcPos+i+1]<<8) & 0xff00)
					   );
		}
	}


	public static int byteToInt(byte[] b, int offset)
	{
		// The value is little-endian. The top byte needs no mask because the shift by 24 drops
		// every sign-extended bit, and that byte sets the sign of the result.
		return ((b[offset+0]<<0 ) & 0xff)|
            ((b[offset+1]<<8 ) & 0xff00)|
            ((b[offset+2]<<16) & 0xff0000)|
            ((b[offset+3]<<24));
	}

	public static short byteToShort(byte[] b, int offset)
	{
         // The cast to short turns values above 0x7FFF negative, so bytes 0xFF,0xFF give -1.
         return (short) (((b[offset+0]<<0 ) & 0xff)| ((b[offset+1]<<8 ) & 0xff00));
	}

	public static char[] byteToChars(byte[] b, int offset, int chLen)
	{
		char[] buffer = new char[chLen];
        for(int j=0; j<chLen; ++j)
        {
            buffer[j] = (char) (((b[j*2+offset]<<0 ) & 0xff)| ((b[j*2+offset+1]<<8 ) & 0xff00));
        }
        return buffer;
	}

	// 加密后的读数据
	// buf: 缓冲区，size: 读取长度，offset: 文件偏移地址
	public static int readNByte(byte[] buf, int size, long offset) {
		int iRet = readEncrypt(buf, offset, size);
		if (iRet != 0)
		{
			myLog('e', "[readNByte] readEncrypt error");
			return -1;
		}
		return 0;
	}

	// size: char数量，成功返回0，失败返回-1
	public static int readNChar(char[] buf, int size, long offset)
	{
		// Reads size*2 bytes. On failure it returns -1 without touching buf.
		byte[] buffer = new byte[size*2];
		int iRet = readEncrypt(buffer, offset, size*2);
		if (iRet != 0)
		{
			myLog('e', "[readNChar] readEncrypt error");
			return -1;
		}
		// 把byte[]转char
		arrayByteToChars(buffer, 0, buf, 0, size*2);
		return 0;
	}
}
