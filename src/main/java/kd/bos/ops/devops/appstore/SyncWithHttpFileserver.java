package kd.bos.ops.devops.appstore;

/**
 * 通过http下载的方式同步
 */
public class SyncWithHttpFileserver {
}
