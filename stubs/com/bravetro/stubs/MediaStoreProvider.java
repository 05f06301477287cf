/*
 * Stand-in for Android's media store, which Robolectric, the app's host here, lacks: a content
 * provider for MediaStore's authority that keeps each inserted image as a file in the cache folder,
 * so that MediaStore.Images.Media.insertImage stores an image and gives back its content Uri.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package com.bravetro.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider
{
    long lastId = 0;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        return ContentUris.withAppendedId( uri, ++lastId );
    }

    @Override
    public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open( file( uri ), ParcelFileDescriptor.parseMode( mode ) );
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        return file( uri ).exists() ? 1 : 0;
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        return file( uri ).delete() ? 1 : 0;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        return null;
    }

    @Override
    public String getType( Uri uri )
    {
        return "image/jpeg";
    }

    File file( Uri uri )
    {
        return new File( getContext().getCacheDir(), "media-" + ContentUris.parseId( uri ) + ".jpg" );
    }
}
