/*
 * Rotates an image file in place to match its EXIF orientation on a background thread, then
 * signals a handler. run decodes the file, maps the orientation tag to degrees, rotates the bitmap
 * about its center and overwrites the same path as JPEG at quality 90. The handler gets FINISH
 * from finally, so it is sent whether or not the file was rewritten.
 */
package m.client.android.library.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageRotateThread extends Thread
{
	public static final int START = 0;
	public static final int FINISH = 1;
	private String mPath = null;
	private Handler mHandler = null;

	public ImageRotateThread( String szPath, Handler handler )
	{
		this.mPath = szPath;
		this.mHandler = handler;
	}

	@Override
	public void run()
	{
		super.run();
		String szFilePath = this.mPath;
		FileOutputStream fos = null;
		Bitmap bmp = null;
		try
		{
			bmp = BitmapFactory.decodeFile( szFilePath );
			ExifInterface exif = new ExifInterface( szFilePath );
			int exifOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			int exifDegree = exifOrientationToDegrees( exifOrientation );
			bmp = rotate( bmp, exifDegree );

			// A null bitmap here means decoding failed, so the file is left as it was but FINISH
			// is still sent.
			if( bmp == null )
			{
				return;
			}
			File f = new File( szFilePath );
			fos = new FileOutputStream( f );
			bmp.compress( Bitmap.CompressFormat.JPEG, 90, fos );

		}
		catch( Exception e )
		{
			PLog.printTrace( e );
		}
		finally
		{
			if( fos != null )
			{
				try
				{
					fos.close();
				}
				catch( IOException e )
				{
					PLog.printTrace( e );
				}
			}

			this.mHandler.sendEmptyMessage( FINISH );
		}
	}

	/**
	 * Any orientation other than the three plain rotations, flips included, maps to 0, so rotate
	 * returns such images unchanged.
	 */
	private int exifOrientationToDegrees( int exifOrientation )
	{
		int nDegree = 0;
		if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 )
		{
			nDegree = 90;
		}
		else
		{
			if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_180 )
			{
				nDegree = 180;
			}
			else
			{
				if( exifOrientation == ExifInterface.ORIENTATION_ROTATE_270 )
				{
					nDegree = 270;
				}
			}
		}

		return nDegree;
	}

	private Bitmap rotate( Bitmap bitmap, int nDegrees )
	{
		if( ( 0 == nDegrees ) || ( null == bitmap ) )
		{
			return bitmap;
		}

		Matrix m = new Matrix();
		m.setRotate( nDegrees, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2 );

		try
		{
			Bitmap b2 = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true );
			// createBitmap can return the source instance, and recycling it in that case would
			// destroy the result.
			if( bitmap != b2 )
			{
				bitmap.recycle();
				bitmap = b2;
			}
		}
		catch( OutOfMemoryError e )
		{
			// 메모리가 부족하면 회전하지 않은 원본을 그대로 사용한다.
		}
		return bitmap;
	}

}
