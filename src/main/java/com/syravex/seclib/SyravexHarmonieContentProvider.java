/*
 * Fronts HarmonieContentProvider with one rule for every overridden operation. Each incoming Uri
 * is first rewritten by SmaliTemplateHelper.unensureProviderHost and then handed to the parent.
 * Every overridden operation except getType also calls SmaliTemplateHelper.verifyComponentAllowed
 * before delegating. Methods that are not overridden here, such as onCreate and getStreamTypes,
 * reach the parent unchanged, with no check and no Uri rewrite.
 */
package com.syravex.seclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.syravex.SmaliTemplateHelper;

import harmon.ie.HarmonieContentProvider;

import java.io.FileNotFoundException;

public class SyravexHarmonieContentProvider extends HarmonieContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The check runs before the Uri is rewritten or the parent is called, so anything it
        // throws stops the operation before the parent is reached.
        SmaliTemplateHelper.verifyComponentAllowed();
        return super.delete(
                SmaliTemplateHelper.unensureProviderHost(uri),
                selection,
                selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // getType skips verifyComponentAllowed and only rewrites the Uri, so a type lookup does
        // not pass through that check.
        return super.getType(SmaliTemplateHelper.unensureProviderHost(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
        SmaliTemplateHelper.verifyComponentAllowed();
        return super.insert(SmaliTemplateHelper.unensureProviderHost(uri), contentvalues);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String s) throws FileNotFoundException {
        SmaliTemplateHelper.verifyComponentAllowed();
        return super.openFile(SmaliTemplateHelper.unensureProviderHost(uri), s);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SmaliTemplateHelper.verifyComponentAllowed();
        return super.query(SmaliTemplateHelper.unensureProviderHost(uri),
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String s, String[] as) {
        SmaliTemplateHelper.verifyComponentAllowed();
        return super.update(SmaliTemplateHelper.unensureProviderHost(uri), contentvalues, s, as);
    }

}
