/*
 * A Download subclass that, after the base class fetches a zip archive, checks its MD5 checksum
 * when one is given and then unpacks each entry into the output file mapped to that entry's name.
 * The constructor passes file, size and URL to the base class and sets the retry limit.
 * postProcess returns false on a checksum mismatch, an unmapped entry name or any exception,
 * otherwise true.
 */
package com.elvovia.util;

import com.androidquery.util.AQUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDownload extends Download {
    /**
     * Maps each zip entry name to the file it is written to; every entry, including directory
     * entries, needs a mapping.
     */
    private Map<String,File> nameMap;

    /**
     * Expected hex digest; null or empty skips verification, and the comparison ignores case.
     */
    private String md5;

    public ZipDownload(File file,Map<String,File> nameMap,long size, String md5, String url, int retry) {
        super(file,size,url);
        setMaxRetry(retry);
        this.nameMap = nameMap;
        this.md5 = md5;
    }

    /**
     * Streams the file through an 8 KB buffer and closes it even when reading fails.
     */
    private static String md5Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[8192];
            int n;
            while((n=in.read(buf))!=-1){
                digest.update(buf, 0, n);
            }
        } finally {
            AQUtility.close(in);
        }
        // BigInteger with signum 1 keeps the digest positive, and %032x pads leading zeros so the
        // hex string is always 32 characters.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    //return true if the checksum matches and every zip entry is mapped and extracted
    @Override
    protected boolean postProcess(File file) {
        AQUtility.debug("post process", file);
        ZipInputStream zin = null;
        OutputStream out = null;
        try{
            // Verification runs before extraction, so a corrupted archive writes no files.
            if(md5!=null && md5.length()>0 && !md5.equalsIgnoreCase(md5Hex(file))){
                return false;
            }
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
            ZipEntry ze;
            while((ze=zin.getNextEntry())!=null){
                try {
                    String name = ze.getName();
                    // An unmapped entry aborts with false, but files from earlier entries stay
                    // written.
                    File outFile = nameMap.get(name);
                    if(outFile==null){
                        return false;
                    }
                    // Each mapped file is overwritten; copying from zin stops at the current
                    // entry's end, so entries are written one at a time.
                    out = new BufferedOutputStream(new FileOutputStream(outFile));
                    AQUtility.copy(zin, out);
                    out.flush();
                    AQUtility.debug("zip decompressed", outFile.getAbsolutePath()+":"+outFile.length());
                } finally {
                    AQUtility.close(out);
                }
            }
        }catch(Exception e){
            AQUtility.report(e);
            return false;
        }finally{
            AQUtility.close(zin);
        }
        return true;
    }
}
