package com.lannorix.auroraforecast.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AF4ContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI_PUSH = Uri.parse("content://com.lannorix.auroraforecast.provider/push_noti");

    static final int PUSH = 1;
    static final int PUSH_ID = 2;

    static final UriMatcher uriMatcher;

    private SQLiteDatabase db;

    private static HashMap<String, String> DEFAULT_PROJECTION_MAP;

    /**
     * uriMatcher를 사용해서 이 프로바이더가 지원할 수 있는 content://를 등록할 준비.
     */
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.lannorix.auroraforecast.provider", "push_noti", PUSH);
        uriMatcher.addURI("com.lannorix.auroraforecast.provider", "push_noti/#", PUSH_ID);
    }

    /**
     * 1. Provider를 생성하는 단계.
     *
     * - 기본적인 정보와 내부적으로 사용할 수 있는 환경을 세팅한다.
     * - 테이블을 생성하거나, DB를 업데이트 할 때에 사용한다.
     *
     *  >> 반드시 기억할 것
     *  - 해당 단계에서 무거운 작업을 진행해서는 안된다. 복잡한 작업을 할 경우 늦게 열릴 수 있고 이로 인해 사용성에 악영향을 미친다.
     */
    @Override
    public boolean onCreate() {

        Context context = getContext();
        DbHelper dbHelper = new DbHelper(context);

        // 데이터베이스의 생성과 업데이트를 위해서 쓰기 가능한 데이터 베이스를 부른다.
        db = dbHelper.getWritableDatabase();
        return db != null;
    }

    /**
     * 2. 사용자가 요청한 insert 부분.
     *
     * - 사용자는 Content Resolver에게 어떤 Uri로 특정 Content Value 값을 담은 데이터를 넘겨주어 데이터를 삽입할 수 있다.
     * - 데이터를 삽입한 다음에는 업데이트 된 데이터를 사용자에게 알릴 수 있는 트리거 같은 역할이 필요하다.
     *
     * >> 반드시 기억할 것
     *  - 데이터가 업데이트 된 후에는 항상 사용자에게 데이터가 변경되었음을 알려야 한다.
     *
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long rowId = -1;
        switch (uriMatcher.match(uri)) {
            case PUSH:
            case PUSH_ID:
                rowId = db.insert("PUSH_NOTI", "", values);
                break;

            default:
                break;
        }

        if (rowId <= 0) {
            throw new SQLException("Failed to add a record into " + uri + ", " + (values == null ? "values == null" : values.toString()));
        }

        // 넘어온 url이 지원하는 형태인지 확인한다.
        switch (uriMatcher.match(uri)) {
            case PUSH:
            case PUSH_ID:
                // content://....url 형태의 Uri를 생성해서 반환한다.
                Uri contentUri = ContentUris.withAppendedId(CONTENT_URI_PUSH, rowId);

                // 사용자에게 업데이트 되었음을 리스너를 통해 알린다.
                this.getContext().getContentResolver().notifyChange(contentUri, null);
                return contentUri;

            default:
                throw new SQLException("Failed to add a record into " + uri);
        }
    }

    /**
     * 3. 사용자가 요청한 query 부분.
     *
     * - 사용자는 ContentResolver에 특정 테이블의 모든 데이터를 원할 수 있고, 아니면 where절을 포함한 조건 검색을
     *   원할 수도 있다.
     *
     * - 또한 검색용 데이터를 담은 Cursor객체를 return받는다.
     *
     * >> 반드시 기억할 것
     *  - 조건과 정렬 방식으로 반환되는 Cursor 객체는 무조건 바인딩 되기 전에 setNotificationUri() 함수에 의해서
     *    특정 조건으로 조회된 변화 여부를 받을 수 있다.
     *  - 해당 함수가 없을 경우, 해당 조건으로 조회한 Cursor 객체의 변화를 받을 수 없다!
     *
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case PUSH:
                queryBuilder.setTables("PUSH_NOTI");
                queryBuilder.setProjectionMap(DEFAULT_PROJECTION_MAP);
                break;

            case PUSH_ID:
                queryBuilder.setTables("PUSH_NOTI");
                queryBuilder.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;

            default:
                break;
        }

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * 4. 사용자가 요청한 delete 부분.
     *
     *  - 사용자는 Content Resolver에게 테이블 URI를 하나만 넘겨서 그 테이블 전체를 비울 수 있고, where절을 포함한
     *    조건 삭제를 요구할 수도 있다.
     *
     *  >> 반드시 기억할 것
     *  - 해당 메소드는 삭제한 데이터의 갯수를 명확히 반환해야한다.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PUSH:
                count = db.delete("PUSH_NOTI", selection, selectionArgs);
                break;

            case PUSH_ID:
                String id = uri.getPathSegments().get(1);
                count = db.delete("PUSH_NOTI", "_id" + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // 사용자에게 데이터가 변했음을 알려주면서 바뀐 데이터에 대한 Uri를 보낸다.
        getContext().getContentResolver().notifyChange(uri, null);

        // 삭제한 데이터 갯수를 반환한다.
        return count;
    }

    /**
     * 5. 사용자가 요청한 update 부분.
     *
     *  - 사용자는 Content Resolver에게 테이블 URI를 하나만 넘겨서 그 테이블 전체에 값을 업데이트할 수 있고,
     *    where절을 포함한 조건 검색으로 업데이트를 요구할 수도 있다.
     *
     *  >> 반드시 기억할 것
     *  - 해당 메소드는 업데이트한 데이터의 갯수를 명확히 반환해야한다.
     *  - 업데이트 이후에 사용자에게 바뀐 데이터에 대한 Uri로 변화를 알려야한다.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PUSH:
                count = db.update("PUSH_NOTI", values, selection, selectionArgs);
                break;

            case PUSH_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update("PUSH_NOTI", values, "_id" + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // 사용자에게 데이터가 변했음을 알려주면서 바뀐 데이터에 대한 Uri를 보낸다.
        getContext().getContentResolver().notifyChange(uri, null);

        // 업데이트 된 데이터 갯수를 반환한다.
        return count;
    }

    /**
     * 요구한 URI에 명시된 content provider의 MIME type을 반환한다.
     */
    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {

            // 여러 개의 아이템을 가리키는 uri
            case PUSH:
                return "vnd.android.cursor.dir/vnd.tinacinsta.auto_comment";

            // 해당 URI에 단일 아이템
            case PUSH_ID:
                return "vnd.android.cursor.item/vnd.tinacinsta.auto_comment";

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * - ContentProviderOperation의 리스트로 정의된 작업을 실행하고, 이 content provider의 결과 값을 return하는 함수.
     *   모든 작업은 하나의 transaction으로 실행되어, 한 작업이라도 실패하면 전체가 롤백된다.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
