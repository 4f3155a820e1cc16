/*
 * Lets a view tell the pull layout whether a pull down or up may start.
 */
package com.pelnetro.market.ui.pullableview;

public interface Pullable {
    /**
     * 判断是否可以下滚动
     * @return
     */
    boolean canPullDown();

    /**
     * 判断是否可以上滚动
     * @return
     */
    boolean canPullUp();
}
