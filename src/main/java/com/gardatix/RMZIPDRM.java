/*
 * Packs a folder into a protected file and unpacks it again. encrypt zips the folder into a
 * tmp.zip beside the destination and runs the zip's first 64 bytes through RSA with a private key.
 * It then writes the header, a 12-digit length, the RSA block and the rest of the zip. decrypt
 * checks the header; on a match it parses the length, gets the 64 bytes back with the public key,
 * rebuilds the zip under tempCache and unzips it, and otherwise uses the source as it is. An .epub
 * result is re-zipped over the source path and a .pdf is handed to CipherUtils.pdfEncrypt.
 */
package com.gardatix;

import com.zalratec.utils.CipherUtils;
import com.zalratec.utils.SkyZipUtils;
import com.zalratec.utils.ZipUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class RMZIPDRM {
	
	/**
	 * Written first and compared by decrypt; its 8 characters are ASCII, so its char length equals
	 * its byte length.
	 */
	private static final String FILE_HEADER=" RMKJDRM";
	private static final int IO_FILE_SIZE=4*1024;
	/**
	 * Only this many leading bytes of the zip go through RSA and the rest is copied unchanged, so
	 * encrypt and decrypt must agree on it.
	 */
	private static final int RSA_SIZE_IN_ZIP = 64;
	/**
	 * Width of the zero-padded decimal length field between the header and the RSA block.
	 */
	private static final int RSA_SIZE_LENGTH = 12;

	private static void closeQuietly(Closeable c){
		if(c!=null){
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("unused")
	public static boolean encrypt(String srcFilePath,String destFilePath, String prvKey){
		
		if(null==srcFilePath||null==destFilePath){
			
			System.out.println("RMZIPDRM Error: 无效的路径");
			return false;
		}
		
		File srcFile=new File(srcFilePath);
		if(!srcFile.exists()){
			
			System.out.println("RMZIPDRM Error: 无效的源文件");
			return false;
		}
		
		File destFile=new File(destFilePath);
		// The temporary zip sits in the destination's parent folder and is deleted on each return
		// path below.
		String tmpZipFilePath=destFile.getParent()+File.separator+"tmp.zip";
		File tmpZipFile=new File(tmpZipFilePath);
		FileInputStream rsaFIS=null;
		FileOutputStream destFOS=null;
		byte[] encryptBytes = null;
		try {
			tmpZipFile.createNewFile();
			//srcFilePath必须是文件夹
			RMZIPUtil.ZipFolder(srcFilePath, tmpZipFile.getPath());
		} catch (Exception e) {
			
			e.printStackTrace();
			System.out.println("RMZIPDRM Error: 压缩错误");
			tmpZipFile.delete();
			return false;
		}

		try {
		
			rsaFIS=new FileInputStream(tmpZipFile);
			byte[] rsaBytes=new byte[RSA_SIZE_IN_ZIP];
			
			if(RSA_SIZE_IN_ZIP==rsaFIS.read(rsaBytes,0,RSA_SIZE_IN_ZIP)){
				encryptBytes=RMRSAHelper.encrypt(rsaBytes, prvKey);
			}
			else{
				
				System.out.println("RMZIPDRM Error: 压缩文件读取错误");
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(rsaFIS);
			tmpZipFile.delete();
			return false;
		}
		
		if(null==rsaFIS){
			
			tmpZipFile.delete();
			return false;
		}
		
		try {
			destFile.createNewFile();
			destFOS=new FileOutputStream(destFile);
			int headerLength = FILE_HEADER.getBytes().length;
			destFOS.write(FILE_HEADER.getBytes(), 0, headerLength);
			
			int encryptSize = encryptBytes.length;
			// Pads the RSA output length to the 12 digits decrypt reads back, e.g. 128 becomes
			// 000000000128.
			String stringLength = String.format("%012d", encryptSize);
			int length = stringLength.getBytes().length;
			destFOS.write(stringLength.getBytes());
			destFOS.write(encryptBytes);
			int readSize = 0;
			byte[] readByte=new byte[IO_FILE_SIZE];
			while(true){
				
				// rsaFIS is still positioned after the 64 bytes read earlier, so this loop appends
				// the zip from byte 64 onward behind the RSA block.
				readSize=rsaFIS.read(readByte);
				if(readSize>0){
					
					destFOS.write(readByte,0,readSize);
				}
				else{
					
					break;
				}
			}
			
			destFOS.close();
			rsaFIS.close();
		} catch (Exception e) {
			
			e.printStackTrace();
			closeQuietly(destFOS);
			closeQuietly(rsaFIS);
			tmpZipFile.delete();
			return false;
		}
		tmpZipFile.delete();
		return true;
	}
	
	/**
	 * 解密
	 * @param String srcFilePath 源文件路径
	 * @param String destFolder 缓存本地路径
	 * @param String pubKey 公钥
	 */
	public static boolean decrypt(String srcFilePath,String destFolder, String pubKey){
		if(null==srcFilePath||null==destFolder){
			
			System.out.println("RMZIPDRM Error: 无效的路径");
			return false;
		}
		
		File srcFile=new File(srcFilePath);
		if(!srcFile.exists()){
			
			System.out.println("RMZIPDRM Error: 无效的源文件");
			return false;
		}
		boolean isDecrypt = true;
		FileInputStream srcINS=null;
		FileOutputStream zipOS=null;
		try {
			srcINS=new FileInputStream(srcFile);
			
			// Sized by char count, which matches the header's byte count because the header is
			// ASCII.
			byte[] byteHeader = new byte[FILE_HEADER.length()];
			if(srcINS.read(byteHeader)!=FILE_HEADER.length()){
				System.out.println("RMZIPDRM Error: DRM源文件头读取错误");
				srcINS.close();
				return false;
			}

			String header = new String(byteHeader, "utf-8");
			if (!header.equals(FILE_HEADER)) {
				// A file without the header counts as not packed and goes straight to the epub/pdf
				// handling below.
				isDecrypt = false;
			}
			String epubPath;
			if(isDecrypt){
				byte[] byteRSASize = new byte[RSA_SIZE_LENGTH];
				if(srcINS.read(byteRSASize) != RSA_SIZE_LENGTH){
					System.out.println("RMZIPDRM Error: DRM源文件头RSA大小读取错误");
					srcINS.close();
					return false;
				}
				int rsaLength = Integer.parseInt(new String(byteRSASize, "utf-8"));
				// The length must fit in what follows the 8-byte header and the 12-byte field,
				// e.g. a 1000-byte file allows at most 980.
				if (rsaLength < 0 || rsaLength > srcFile.length() - FILE_HEADER.length() - RSA_SIZE_LENGTH) {
					System.out.println("RMZIPDRM Error: DRM源文件头RSA信息读取错误");
					srcINS.close();
					return false;
				}
				byte[] byteRSA = new byte[rsaLength];
				if(srcINS.read(byteRSA) != rsaLength){

					System.out.println("RMZIPDRM Error: DRM源文件头RSA信息读取错误");
					srcINS.close();
					return false;
				}
	
				byte[] byteDecrypt = RMRSAHelper.decrypt(byteRSA, pubKey);
				if(byteDecrypt == null){
					System.out.println("RMZIPDRM Error: DRM源文件头RSA解密错误");
					srcINS.close();
					return false;
				}
				File destFileDic = new File(destFolder);
				destFileDic.mkdirs();
				File tempDic = new File(destFolder+"/tempCache/");
				if(!tempDic.isDirectory()){
					tempDic.mkdirs();
				}
				// Drops only the last extension, so book.v1.drm becomes book.v1.tmp.zip; a name
				// without a dot throws here and the method returns false.
				String tempFilePath = tempDic.getAbsolutePath()+"/"+srcFile.getName().substring(0,srcFile.getName().lastIndexOf("."))+".tmp.zip";
				File zipTmpFile = new File(tempFilePath);
				zipTmpFile.createNewFile();
				zipOS = new FileOutputStream(zipTmpFile);
				if (byteDecrypt.length < RSA_SIZE_IN_ZIP) {
					System.out.println("RMZIPDRM Error: DRM源文件头RSA解密长度错误");
					zipOS.close();
					srcINS.close();
					return false;
				}
				// Takes the trailing 64 bytes of the RSA output as the zip's original first bytes;
				// the loop then appends the untouched rest of the source.
				zipOS.write(byteDecrypt, byteDecrypt.length-RSA_SIZE_IN_ZIP, RSA_SIZE_IN_ZIP);
				int readSize = 0;
				byte[] readByte=new byte[IO_FILE_SIZE];
				while(true){
					
					readSize=srcINS.read(readByte);
					if(readSize>0){
						
						zipOS.write(readByte,0,readSize);
					}
					else{
						
						break;
					}
				}
				zipOS.close();
				srcINS.close();
	
				//开始解压
				epubPath = RMZIPUtil.UnZipFolder(zipTmpFile.getPath(), tempDic.getAbsolutePath());
				// The packed source is removed once an .epub comes out, because the re-zipped epub
				// is written to the same path below.
				if(epubPath.contains(".epub")){
					new File(srcFilePath).delete();
				}
				if(zipTmpFile != null){
					zipTmpFile.delete();
				}
			}
			else{
				epubPath = srcFilePath;
			}
			if(epubPath.contains(".epub")){
				//====================解密===========================
				//将解密后的ZIP文件unzip,并存放在缓存目录
				File epubDic = new File(destFolder+"/"+srcFile.getName().substring(0,srcFile.getName().indexOf(".")));
				if(!epubDic.isDirectory()){
					epubDic.mkdirs();
				}
				File epubFile = new File(epubPath);
				String basePath = epubFile.getParent();
				new SkyZipUtils(epubFile.getName(), basePath, epubDic.getAbsolutePath()).unzip(isDecrypt, true);
				// Re-zips the extracted folder over srcFilePath.
				ZipUtils.zipFolder(epubDic.getAbsolutePath()+"/", srcFilePath);
			}else if(epubPath.contains(".pdf")){
				String filename = srcFile.getName();
				// The PDF target is destFolder/<name without last extension>/<name>.
				CipherUtils.pdfEncrypt(epubPath, destFolder+"/"+filename.substring(0, filename.lastIndexOf("."))+"/"+filename);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(zipOS);
			closeQuietly(srcINS);
			return false;
		}
	}

}
