/*
 * Fills a list view with promoted apps fetched from a server as one '*'-separated text body. The
 * constructor starts MoreAppTask through prepareApp only while the static appList is empty. The
 * task downloads the body off the UI thread with getWebString and getHttpString. Back on the UI
 * thread it splits the body into App records, appends them to appList and refreshes the view. Row
 * 0 is always a fixed header layout, and each later row shows appList[position - 1] with its icon
 * loaded by ImageDownloader. Because appList is static, records fetched once stay for later
 * adapter instances, which then skip the fetch.
 */
package com.lansalix.adstatistics;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MoreAppListAdapter extends BaseAdapter {

    Activity mAct;
    ViewHolder holder;
    public MoreAppTask moreTask;
    ImageView thumb_image;
    LayoutInflater inflater;
    /**
     * Shared by all instances and never cleared here, so each completed fetch appends to whatever
     * is already in it.
     */
    public static List<App> appList = new ArrayList<App>();

    private class MoreAppTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return getWebString(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String body) {

            if (body != null) {
                // Tabs and line breaks are removed before splitting so that formatting in the body
                // does not end up inside field values.
                body = body.replace("\t", "");
                body = body.replace("\r", "");
                body = body.replace("\n", "");

                // Records are name*icon*link*desc, one after another
                String[] contentArray = body.split("\\*");

                if (contentArray != null) {
                    // Only whole groups of four fields become records: 6 fields give size 1, and
                    // the last two fields are dropped.
                    int size = contentArray.length / 4;
                    for (int i = 0; i < size; i++) {
                        App app = new App();
                        app.name = contentArray[i * 4];
                        app.icon = contentArray[i * 4 + 1];
                        app.link = contentArray[i * 4 + 2];
                        app.desc = contentArray[i * 4 + 3];
                        appList.add(app);
                    }
                }
                notifyDataSetChanged();
            }

        }
    }

    public MoreAppListAdapter(Activity act) {
        mAct = act;
        inflater = (LayoutInflater) mAct
                .getSystemService(mAct.LAYOUT_INFLATER_SERVICE);
        if (appList.size() == 0) {
            prepareApp(0);
        }
    }

    @Override
    public int getCount() {
        // One more than the record count, to make room for the header row at position 0.
        return appList.size() + 1;
    }

    @Override
    public App getItem(int position) {
        return appList.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are inflated afresh each time instead of reusing convertView, so a header row never
        // gets the app-row layout and an app row never gets the header layout.
        View v = convertView;
        if (position == 0) {
            v = inflater.inflate(R.layout.more_app_item_play, null);
        } else {
            App app = getItem(position);
            v = inflater.inflate(R.layout.more_app_item, null);
            holder = new ViewHolder();

            holder.tvName = (TextView) v.findViewById(R.id.lv_item_appname);
            holder.tvChannelImage = (ImageView) v.findViewById(R.id.lv_icon);
            holder.tvSub = (TextView) v.findViewById(R.id.lv_item_packagename);
            v.setTag(holder);

            holder.tvName.setText(app.name);
            holder.tvSub.setText(app.desc);

            imageDownloader.download(app.icon, holder.tvChannelImage);
        }
        return v;

    }

    public void prepareApp(int id) {

        // The device's language code goes into the query, so the list that is requested follows
        // the current locale.
        String lang = Locale.getDefault().getLanguage();
        moreTask = new MoreAppTask();
        moreTask.execute("http://apps.example/more/more.php?id=" + id
                + "&lang=" + lang);
    }

    /**
     * Returns the response body for HTTP 200, and null for any other status or any exception. On a
     * non-200 status the request is aborted, and the client is closed in every case.
     */
    public static String getWebString(String url) {
        String requestResult = null;
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 64 * 1024);
        HttpClientParams.setRedirecting(params, true);

        AndroidHttpClient client = AndroidHttpClient.newInstance("");
        HttpClientParams.setRedirecting(client.getParams(), true);
        HttpGet getRequest = new HttpGet();

        try {
            URI uri = new URI(url);
            getRequest.setURI(uri);
            HttpResponse response = client.execute(getRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                requestResult = getHttpString(entity.getContent());
            } else {
                getRequest.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.close();
        return requestResult;
    }

    /**
     * Reads the stream to its end, when read returns -1, in 4 KB chunks and decodes the bytes with
     * the platform default charset; a null stream gives null.
     */
    protected static String getHttpString(InputStream is)
            throws IllegalStateException, IOException {
        String str = null;
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            baos.reset();
            do {
                len = is.read(buf);
                if (len > 0) {
                    baos.write(buf, 0, len);
                }
            } while (len >= 0);
            baos.flush();
            str = new String(baos.toByteArray());
            baos.close();
        }
        return str;
    }

    public static class App {
        public String name;
        public String desc;
        public String icon;
        public String link;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvSub;
        ImageView tvChannelImage;
    }
}
