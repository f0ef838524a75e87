package cn.zalvetec.xiot.utils.future;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.List;

public class FutureMerger {
    /**
     * The results in the order of the futures; fails as soon as one of them fails.
     */
    public static <T> Future<List<T>> merge(List<Future<T>> futures) {
        // An empty list gives an empty list that has already succeeded.
        return Future.all(futures).map(CompositeFuture::list);
    }
}
