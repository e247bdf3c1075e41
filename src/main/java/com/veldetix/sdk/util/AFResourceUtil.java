/*
 * Loads images and custom view attributes for the SDK from the host app's own resources. The
 * styleable helpers use reflection to look up fields of the app's generated R$styleable class,
 * using the context's package name. getStyleableAttrIndex supplies the attribute index that the
 * TypedArray readers use with the "veldetix" styleable. The drawable loaders try assets first,
 * then res/drawable, then res/raw. Every loader turns a failure into a null or -1 result instead
 * of throwing.
 */
package com.veldetix.sdk.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.veldetix.sdk.view.AFBannerView;

import java.io.InputStream;
import java.lang.reflect.Field;

public class AFResourceUtil {

	/**
	 * Declare-styleable을 배열로 반환한다.
	 */
	public static final int[] getResourceDeclareStyleableIntArray(Context context, String resourceName) {
		try {
	        // The class name is built from context.getPackageName(), so the array is only found
	        // when the R class lives in that package. Any failure, including
	        // ClassNotFoundException, goes to the catch and null is returned.
	        Field[] fields = Class.forName(context.getPackageName()+".R$styleable").getFields();
	        int length = fields.length;

	        for (int i = 0; i < length; i++) {
	                if (fields[i].getName().equals(resourceName)) {
	                        return (int[])fields[i].get(null);
	                }
	        }
		}
		catch (Throwable e) {

		}
		return null;
	}

	public static int getStyleableAttrIndex(Context context, String name, String attr) {
	        if (context == null || name == null || name.length() == 0
	                || attr == null || attr.length() == 0)
	                return -1;
	        // Styleable attribute constants are named <styleable>_<attr>, e.g. name "veldetix"
	        // with attr "default_image" gives "veldetix_default_image". The field's int value is
	        // the attribute's position in the styleable array.
	        String variableName = name + "_" + attr;

	        try {
	                Field[] fields = Class.forName(context.getPackageName() + ".R$styleable").getFields();
	                int length = fields.length;

					for (int i = 0; i < length; i++) {
			                if (fields[i].getName().equals(variableName)) {
			                        return fields[i].getInt(null);
			                }
	                }

	        } catch (Throwable e) {

	        }
	        return -1;
	}

	public static Drawable getDefaultAdImageFromXml(Context context, TypedArray a) {
		Drawable drawable = null;
		// If the attribute is not found the index is -1. Any exception from the TypedArray read is
		// caught and null is returned.
		int style_default_image = getStyleableAttrIndex(context, "veldetix", "default_image");
		try {
			drawable = a.getDrawable(style_default_image);
		} catch (Exception e) {
			drawable = null;
		}
		return (drawable);
	}
	
	public static Drawable getCloseButtonImageFromXml(Context context, TypedArray a) {
		Drawable drawable = null;
		int style_drawable = getStyleableAttrIndex(context, "veldetix", "close_button_image");
		try {
			drawable = a.getDrawable(style_drawable);
		} catch (Exception e) {
			drawable = null;
		}
		return (drawable);
	}	
	
	public static int getImageSizeIndex(Context context, TypedArray a) {
		int index = -1;
		int style_index = getStyleableAttrIndex(context, "veldetix", "image_size_index");
		try {
			// The result is -1 both when the attribute is unset and after an exception, so callers
			// cannot tell the two apart.
			index = a.getInt(style_index, -1);
		} catch (Exception e) {
			index = -1;
		}
		return index;
	}
	
	public static AFBannerView.KeepAspectRatio getKeepAspectRatio(Context context, TypedArray a) {
		int style_index = getStyleableAttrIndex(context, "veldetix", "keep_aspect_ratio");
		// The default is kept as an ordinal so it can go through TypedArray.getInt and then be
		// turned back into the enum by from().
		int index = AFBannerView.KeepAspectRatio.DEFAULT().ordinal();
		try {
			index = a.getInt(style_index, index);
		} catch (Exception e) {
			
		}
		return AFBannerView.KeepAspectRatio.from(index);
	}	

	//TODO: 메모리 관련 처리 필요함..
	public static Bitmap getBitmapFromAsset(Context context, String fileName) {
		Bitmap bitmap = null;
		try {
			InputStream is = context.getAssets().open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(Exception ex) {
			bitmap = null;			
		}
		return (bitmap);
	}
	public static Drawable getDrawableFromAsset(Context context, String fileName) {
		Drawable drawable = null;
		try {
			InputStream is = context.getAssets().open(fileName);
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		}
		catch(Exception ex) {
			drawable = null;
		}
		return (drawable);
	}
	public static Drawable getDrawableFromResourceDrawable(Context context, String fname) {
		Drawable drawable = null;
		// Resource names have no extension, so "banner.png" is looked up as "banner". An unknown
		// name makes the lookup fail, and the exception is caught, giving null.
		String fname_prefix = getFileNameWihtoutExtention(fname);
		try {
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(fname_prefix, "drawable", context.getPackageName()));
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		}
		catch(Exception ex) {
			drawable = null;
		}
		return (drawable);
	}
	public static Drawable getDrawableFromResourceRaw(Context context, String fname) {
		Drawable drawable = null;
		String fname_prefix = getFileNameWihtoutExtention(fname);
		try {
			InputStream is = context.getResources().openRawResource(context.getResources().getIdentifier(fname_prefix, "raw", context.getPackageName()));
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		}
		catch(Exception ex) {
			drawable = null;
		}
		return (drawable);
	}

	/**
	 * 로컬 설치 이미지 파일인 asset, drawable, raw 중에서 순차적으로 이미지파일을 읽어서 반환한다.
	 */
	public static Drawable getDrawableFromLocalResources(Context context, String filename) {
		Drawable drawable = null;
		// Order matters: an asset with the given name wins over a drawable or raw resource with
		// the same base name.
		drawable = getDrawableFromAsset(context, filename);
		if (drawable == null) {
			drawable = getDrawableFromResourceDrawable(context, filename);
			if (drawable == null) {
				drawable = getDrawableFromResourceRaw(context, filename);
				if (drawable == null) {
					drawable = null;
				}
			}
		}
		return (drawable);
	}

	public static String getFileName(String filename) {
		// Keeps the text after the last '/', so "ads/img.png" gives "img.png". A name with no
		// slash comes back whole, because lastIndexOf gives -1 and the substring starts at 0.
		return (filename == null? null:filename.substring(filename.lastIndexOf('/') + 1, filename.length()));
	}

	public static String getFileNameWihtoutExtention(String filename) {
		String fname = filename;
		if (fname == null) {
			fname = null;
		}
		else {
			int pos = fname.lastIndexOf(".");
			// With pos > 0, a name whose only dot is its first character, such as ".png", is left
			// unchanged. "a.b.png" becomes "a.b" because only the text after the last dot is cut.
			if (pos > 0) {
				fname = fname.substring(0, pos);
			}
		}
		return fname;
	}	
}
