/*
 * Runs a background chapter-image download queue as a started service and also applies deletions
 * requested by the download table. The shared static list and state are read and written by the
 * main thread and by pool workers. onStartCommand, or a handler message, picks the chapter to
 * start and records its parameters in the service fields. downloadImages copies those fields into
 * loadData, downloads the chapter's pictures in order, and posts message 0 (chapter finished) or 1
 * (reschedule) back to the handler. The handler then removes finished entries, applies stop or
 * delete requests and starts the next chapter.
 */
package com.ixbevel.ishangman;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * 下载服务
 * 可管理多个下载线程
 */
public class DownloadService extends Service {
    /**
     * Shared with DownloadTable, which deletes from it and reads progress. An entry's index is the
     * position used by the service fields and by loadData. Its state string is one of "wait",
     * "downloading", "pause" or "finish" in the code here.
     */
    public static List<shangManDownload> list = new ArrayList<shangManDownload>();//等待的队
    shangManDownloadDaoImpl smdd;
    public static final int STATE_STOP = 100;//停止
    public static final int STATE_DOWNLOADING = 1;//正在下载
    public static final int STATE_PAUSE = 2;//暂停
    public static final int STATE_FINISH = 3;//完成
    public static final int STATE_DELETE = 4;//正在删除
    /**
     * Written from the main thread and from worker threads. STATE_FINISH lasts only from a
     * chapter's completion until the handler sets STATE_PAUSE again, normally about 2 seconds
     * later.
     */
    public static int state = 0;//下载状态标志
    public static final String STARTSERVICE = "com.ixbevel.ishangman.service";
    /**
     * Parameters of the next chapter to start (list index, row id, cid, pages already done), set
     * by an intent or by the handler before a worker is submitted.
     */
    int position;
    int id;
    int cid;
    int completesize;
    /**
     * A worker sets it to -1 when both JSON fetches fail. The handler shows the failure toast once
     * and resets it to 0.
     */
    private int exceptionstate = 0;//下载异常标志
    private ThreadPoolExecutor tpc;
    /**
     * Set by a worker just before its last message and cleared when a chapter is submitted: the
     * handler may run before that worker has returned, while getActiveCount() still counts it.
     */
    private volatile boolean ended = false;
    private BlockingQueue<Runnable> que;//线程队列
    Handler handler;
    /**
     * Created on the first start that submits a worker and reused after that. It holds the chapter
     * the worker is on, so message 0 removes the entry at its position.
     */
    LoadData loadData = null;
    String json;

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        smdd = new shangManDownloadDaoImpl(getApplication());
        que = new LinkedBlockingQueue<Runnable>();
        // Because the queue is an unbounded LinkedBlockingQueue, the pool never grows past its 2
        // core threads. A new chapter is only submitted while getActiveCount() is 0 or the worker
        // it counts has ended.
        tpc = new ThreadPoolExecutor(2, 5, 60, TimeUnit.SECONDS, que);
        // Built in onCreate, so it is bound to the main thread's looper and handleMessage runs
        // there, not on pool threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Removing by index shifts later entries down one, so every stored
                        // position above this one is one too high until the next search resets
                        // position.
                        list.remove(loadData.position);
                        // Falls through into case 1 so the next chapter is scheduled right after
                        // the finished one is removed.
                        DownloadTable.handler.sendEmptyMessage(1);
                        // 继续执行下一项的调度
                    case 1:
                        //当服务停止时执行stopself()停止服务
                        if (state == STATE_STOP) {
                            System.out.println("服务停止前");
                            stopSelf();
                            System.out.println("服务停止后");
                            // Stopped: nothing more is scheduled.
                            break;
                        }
                        //执行删除操作
                        if (state == STATE_DELETE) {
                            // list.remove(Object) drops the first matching entry. Entries already
                            // gone from list are skipped without error.
                            for (int i = 0; i < DownloadTable.shangManDownloadList.size(); i++) {
                                list.remove(DownloadTable.shangManDownloadList.get(i));
                            }
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    list.get(i).setDelFlag(false);
                                }
                            }
                            //执行删除数据库记录
                            smdd.deleteData(DownloadTable.shangManDownloadList);
                            //执行更新界面操作
                            DownloadTable.handler.sendEmptyMessage(0);
                        }
                        // This runs on every message 1, so the toast appears once per failed
                        // chapter, after its worker has posted.
                        if (exceptionstate == -1) {
                            exceptionstate = 0;
                            Toast.makeText(getApplication(), "本章节下载失败", Toast.LENGTH_SHORT).show();
                        }
                        // State is set to PAUSE first, so if no "downloading" or "wait" entry is
                        // found the service stays paused. A worker that posted its last message
                        // counts as done (ended), though the pool may still count it active.
                        if (tpc.getActiveCount() == 0 || ended) {
                            state = STATE_PAUSE;

                            // An entry still marked "downloading" is resumed before any "wait"
                            // entry is started. For example, with entries [finish, wait,
                            // downloading] the third is chosen.
                            boolean flag = false;
                            if (list != null && list.size() > 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).getState().equals("downloading")) {
                                        flag = true;
                                        position = i;
                                        id = list.get(i).getId();
                                        cid = list.get(i).getCid();
                                        completesize = list.get(i).getComepletesize();
                                        // Only the database is updated here, because the in-memory
                                        // entry already says "downloading".
                                        state = STATE_DOWNLOADING;
                                        smdd.updateState(list.get(i).getId(), "downloading");
                                        ended = false;
                                        tpc.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                downloadImages();
                                            }
                                        });
                                        break;
                                    }
                                }
                                if (!flag) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getState().equals("wait")) {
                                            position = i;
                                            id = list.get(i).getId();
                                            cid = list.get(i).getCid();
                                            completesize = list.get(i).getComepletesize();
                                            state = STATE_DOWNLOADING;
                                            // A "wait" entry is switched to "downloading" in
                                            // memory and in the database before submission,
                                            // because the worker's loop only runs while the entry
                                            // says "downloading".
                                            list.get(i).setState("downloading");
                                            smdd.updateState(list.get(i).getId(), "downloading");
                                            ended = false;
                                            tpc.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadImages();
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    // Case 1 ends here by falling through; only the stop path breaks out early.
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While state is STATE_FINISH, a start's extras are ignored and nothing is submitted, so a
        // start that arrives in the 2-second window after a chapter ends is dropped.
        if (intent != null&&state!=STATE_FINISH) {
            // Extras are copied only when the intent carries a "state" extra; otherwise the
            // previously recorded chapter fields are reused.
            if (intent.getIntExtra("state", -1) != -1) {
                position = intent.getIntExtra("position", -1);
                id = intent.getIntExtra("id", -1);
                cid = intent.getIntExtra("cid", -1);
                completesize = intent.getIntExtra("completesize", -1);
            }
        }
        // Both the delete path and a new download need no live worker, so they are skipped while a
        // chapter is still running and unfinished.
        if (tpc.getActiveCount() == 0 || ended) {
            System.out.println("准备下载" + state);
            // This is the same removal as in the handler, done here when no
            // worker is busy; then the service is paused, as the handler leaves it, and no chapter
            // starts (this start carries none).
            if (state == STATE_DELETE) {
                //删除数据
                //执行更新内存
                //执行删除界面操作
                for (int i = 0; i < DownloadTable.shangManDownloadList.size(); i++) {
                    list.remove(DownloadTable.shangManDownloadList.get(i));
                }
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setDelFlag(false);
                    }
                }
                //执行删除数据库记录
                smdd.deleteData(DownloadTable.shangManDownloadList);
                //执行更新界面操作
                DownloadTable.handler.sendEmptyMessage(0);
                state = STATE_PAUSE;
            } else if (list != null && list.size() > 0 && state != STATE_DELETE&&state!=STATE_FINISH) {
                System.out.println("准备完成");
                ended = false;
                // Both branches submit the same task; the only difference is that loadData is
                // created on first use.
                if (loadData != null) {
                    tpc.execute(new Runnable() {
                        @Override
                        public void run() {
                            downloadImages();
                        }
                    });
                } else {
                    loadData = new LoadData();
                    tpc.execute(new Runnable() {
                        @Override
                        public void run() {
                            downloadImages();
                        }
                    });
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    class LoadData {
        int cid;
        int position;
        int id;
        int completesize;
    }

    /**
     * Runs on the worker thread at the start of downloadImages, so it reads whatever position, id,
     * cid and completesize the submitter set just before execute.
     */
    private void initData() {
        loadData.position = position;
        loadData.id = id;
        loadData.cid = cid;
        loadData.completesize = completesize;
    }

    /**
     * Runs on a pool thread. It reports back only through handler messages and the flags state,
     * ended and exceptionstate.
     */
    public void downloadImages() {
        //准备参数
        initData();
        state = STATE_DOWNLOADING;

        List<String> urlList = new ArrayList<String>();
        //读取数据库内容
        urlList = smdd.getUrl(loadData.cid);
        StringBuffer sb;
        if (urlList == null || urlList.size() < 1) {
            //读取网络
            try {
                System.out.println("读取网络");
                json = JSONProvider
                        .getJSONData("http://api.ishangman.com/comic/comic_controller/get_comic_chapter_piclist/?cid="
                                + list.get(loadData.position).getCid());
                // Retries only while downloading, so a stop or pause ends the
                // retries. Any exception here, including parsing, falls back to
                // getJSONDataFromWeb.
                while(json==null&&state==STATE_DOWNLOADING){
                    System.out.println("获取文件失败，重新获取"+list.get(loadData.position).getCid());
                    json = JSONProvider
                            .getJSONData("http://api.ishangman.com/comic/comic_controller/get_comic_chapter_piclist/?cid="
                                    + list.get(loadData.position).getCid());
                }
                // The response must be a JSON array of objects that each have a "pic" string; any
                // other shape throws and goes to the fallback fetch.
                JSONArray jsonDirectoryArray = new JSONArray(json);
                if (jsonDirectoryArray != null
                        && jsonDirectoryArray.length() > 0) {
                    urlList = new ArrayList<String>();
                    sb = new StringBuffer();
                    for (int i = 0; i < jsonDirectoryArray.length(); i++) {
                        urlList.add(jsonDirectoryArray.getJSONObject(i)
                                .getString("pic"));
                        sb.append(jsonDirectoryArray.getJSONObject(i)
                                .getString("pic") + ",");
                    }
                    // Drops the trailing separator. For example, pics a and b build "a,b," and are
                    // stored as "a,b".
                    sb.deleteCharAt(sb.lastIndexOf(","));
                    //设置本章节的所有url
                    smdd.updateUrl(loadData.id, sb
                            .toString());
                }
            } catch (Exception e) {
                // Second attempt through getJSONDataFromWeb with the application context. If this
                // also fails, the chapter is marked as failed and no progress is written.
                try {
                    json = JSONProvider.getJSONDataFromWeb(getApplicationContext(), "http://api.ishangman.com/comic/comic_controller/get_comic_chapter_piclist/?cid="
                            + list.get(loadData.position).getCid());
                    JSONArray jsonDirectoryArray = new JSONArray(json);
                    if (jsonDirectoryArray != null
                            && jsonDirectoryArray.length() > 0) {
                        urlList = new ArrayList<String>();
                        sb = new StringBuffer();
                        for (int i = 0; i < jsonDirectoryArray.length(); i++) {
                            urlList.add(jsonDirectoryArray.getJSONObject(i)
                                    .getString("pic"));
                            sb.append(jsonDirectoryArray.getJSONObject(i)
                                    .getString("pic") + ",");
                        }
                        sb.deleteCharAt(sb.lastIndexOf(","));
                        //设置本章节的所有url
                        smdd.updateUrl(loadData.id, sb
                                .toString());
                    }
                } catch (Exception e2) {
                    //异常 下载异常
                    exceptionstate = -1;
                }
            }
        }
        // Starts at the saved page count, so a resumed chapter skips pictures it already has. For
        // example, completesize 5 starts at urlList index 5.
        int completed = loadData.completesize;
        if (exceptionstate == 0) {//未出现异常
            // Stops when all URLs are done, or when the position no longer fits the list because
            // entries were removed.
            while (loadData.position < list.size() && completed < urlList.size()) {
                //下载图片，失败时重试同一张
                if (list.get(loadData.position).getState().equals("downloading")&&state!=STATE_DELETE) {
                    // When a download returns false, completed is unchanged, so the same picture
                    // is tried again on the next pass. This goes on until it succeeds or the entry
                    // or state changes.
                    boolean flag = Util.getMHIMG(urlList.get(completed));
                    if (flag) {
                        loadData.completesize++;
                        list.get(loadData.position).setComepletesize(loadData.completesize);
                        if (state != STATE_STOP) {
                            // Progress is posted to the table after every picture unless the
                            // service is stopping.
                            DownloadTable.handler.sendEmptyMessage(1);
                        }
                        completed++;
                    }
                } else {
                    System.out.println("break");
                    // A user pause or other state change ends the loop. Stop and delete requests
                    // are kept so the handler can act on them.
                    if (state != STATE_DELETE && state != STATE_STOP) {
                        state = STATE_PAUSE;
                    }
                    break;
                }
            }
            //更新数据库下载进度
            smdd
                    .updateCompletePages(loadData.id,
                            loadData.completesize);
            // The chapter counts as done when the saved count reaches the entry's size. For
            // example, 20 of 20 pages, or more if the URL list is longer than the size.
            if (loadData.completesize >= list.get(loadData.position).getSize()) {
                boolean flag = false;
                // STATE_FINISH is set briefly for the onStartCommand check, and a pending stop
                // request is then put back afterwards.
                if (state == STATE_STOP) {
                    flag = true;
                }
                state = STATE_FINISH;
                list.get(loadData.position).setState("finish");
                // An entry with no positive id gets its row found by cid; -1 means no row, and the
                // state is then left unwritten.
                if (list.get(loadData.position).getId() > 0) {
                    smdd.updateState(list.get(loadData.position).getId(), "finish");
                } else {
                    int rowId = smdd.searchId(list.get(loadData.position).getCid());
                    if (rowId != -1) {
                        smdd.updateState(rowId,"finish");
                    }
                }
                if (flag) {
                    state = STATE_STOP;
                }
                // Set before posting, so the handler treats this worker as done even if the pool
                // still counts it active.
                ended = true;
                //发出已经完成的信息
                if (state != STATE_STOP) {
                    // Message 0 arrives 2 seconds later, removes this entry and schedules the next
                    // chapter; when stopping, message 1 goes straight to stopSelf.
                    handler.sendEmptyMessageDelayed(0, 2000);
                } else {
                    handler.sendEmptyMessage(1);
                }
                return;
            }
            //发出本章已完成的信息
            ended = true;
            handler.sendEmptyMessage(1);
            return;
        } else {
            //出现异常，不进行进度更新等操作，把错误信息和标志发出去
            if (state != STATE_STOP) {
                // On a failed fetch the chapter is paused in memory and in the database, unless
                // the service is stopping.
                list.get(loadData.position).setState("pause");
                state = STATE_PAUSE;
                //更新数据库
                smdd.updateState(list.get(loadData.position).getId(), list.get(loadData.position).getState());
            }
            ended = true;
            handler.sendEmptyMessage(1);
        }
    }

}
