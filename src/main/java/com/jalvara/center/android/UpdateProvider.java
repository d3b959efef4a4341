package com.jalvara.center.android;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class UpdateProvider extends ContentProvider {
  static final String APK_MIME = "application/vnd.android.package-archive";

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * The hash segment must be 64 lowercase hex characters, so a segment such as ".." can never
   * reach another path. A query or fragment, or a missing file, also gives FileNotFoundException.
   */
  private File fileFor(Uri uri) throws FileNotFoundException {
    List<String> parts = uri.getPathSegments();
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            || !(getContext().getPackageName() + ".updates").equals(uri.getAuthority())
            || uri.getQuery() != null
            || uri.getFragment() != null
            || parts.size() != 3
            || !"apk".equals(parts.get(0))
            || !UpdateSpec.validHash(parts.get(1))
            || !"update.apk".equals(parts.get(2))) {
      throw new FileNotFoundException("Invalid update URI");
    }
    File file = AppUpdater.apkFile(getContext(), parts.get(1));
    if (!file.isFile()) throw new FileNotFoundException("Update is unavailable");
    return file;
  }

  @Override
  public String getType(Uri uri) {
    return APK_MIME;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Accepts only the exact mode "r"; "w", "rw" and similar modes are refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("Updates are read only");
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(Uri uri, String[] projectionRequest, String selection,
      String[] selectionArgs, String sortOrder) {
    try {
      File file = fileFor(uri);
      // A null projection defaults to display name and size.
      String[] projection = projectionRequest == null
              ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
              : projectionRequest;
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        // Requested columns other than these two stay null in the row.
        if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "JalvaRa-Center-update.apk";
        if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException ex) {
      // An invalid URI or a missing file yields a null cursor instead of an exception.
      return null;
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
