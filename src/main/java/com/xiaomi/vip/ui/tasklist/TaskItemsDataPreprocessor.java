/*
 * Turns a user's task payload into an ordered list of display items, and decides whether a new
 * payload differs enough to be shown. updateTaskList filters invalid tasks, appends reference
 * tasks to the normal ones, and compares the result with compact TaskShowInfo snapshots and with
 * the stored banners. Only when something differs does it replace the stored task, category,
 * snapshot and banner state. getItems then rebuilds items from that stored state: top banners,
 * then either titled groups or a flat task list, then bottom banners. getItems reads state that
 * updateTaskList stores, so it is meant to follow an accepted update.
 */
package com.xiaomi.vip.ui.tasklist;

import android.text.TextUtils;

import com.xiaomi.vip.protocol.BannerLinker;
import com.xiaomi.vip.protocol.ClassifiedTasks;
import com.xiaomi.vip.protocol.TaskInfo;
import com.xiaomi.vip.protocol.UserTasks;
import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.DebugUtils;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.TargetUtils;
import com.xiaomi.vip.utils.TaskFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TaskItemsDataPreprocessor {

    /**
     * Two nulls count as equal and exactly one null as different; otherwise the snapshot's own
     * isDifferent decides.
     */
    private static final ContainerUtil.ElementComparator<TaskShowInfo, TaskInfo> TASK_INFO_ELEMENT_COMPARATOR =
            new ContainerUtil.ElementComparator<TaskShowInfo, TaskInfo>() {
                @Override
                public boolean isDifferent(TaskShowInfo lhs, TaskInfo rhs) {
                    return (lhs != null && rhs != null) ? lhs.isDifferent(rhs) : (lhs != null || rhs != null);
                }
            };

    /**
     * Banners differ when exactly one is null, or when the referenced task id, big-banner flag,
     * image URL or link URL differ; TextUtils.equals treats two null strings as equal. isAtBottom
     * is not part of this comparison.
     */
    private static final ContainerUtil.ElementComparator<BannerLinker, BannerLinker> BANNER_LINKER_ELEMENT_COMPARATOR =
            new ContainerUtil.ElementComparator<BannerLinker, BannerLinker>() {
                @Override
                public boolean isDifferent(BannerLinker lhs, BannerLinker rhs) {
                    boolean different = false;
                    if (lhs != null && rhs != null) {
                        different = lhs.getRefTaskId() != rhs.getRefTaskId()
                                || lhs.isBigBanner() != rhs.isBigBanner()
                                || !TextUtils.equals(lhs.getImageUrl(), rhs.getImageUrl())
                                || !TextUtils.equals(lhs.getLinkHtmlUrl(), rhs.getLinkHtmlUrl());
                    } else if (lhs != null || rhs != null) {
                        different = true;
                    }
                    return different;
                }
            };

    /**
     * Normal plus reference tasks from the last accepted payload; the flat layout reads it.
     */
    private List<TaskInfo> mTaskList;
    /**
     * Replaced only when a payload carries classified tasks, so an accepted update without them
     * keeps the previous categories.
     */
    private List<ClassifiedTasks> mClassifiedTasks;
    /**
     * Strips invalid tasks from each incoming payload before any comparison.
     */
    private TaskFilter mTaskFilter = new TaskFilter(true);
    /**
     * Snapshots of mTaskList, used only to detect changes on the next update.
     */
    private List<TaskShowInfo> mTaskShowList;
    /**
     * Stays null when the accepted payload had no banners.
     */
    private List<BannerLinker> mBannerList;

    private final boolean mIsGrouping;

    public TaskItemsDataPreprocessor(boolean isGrouping) {
        mIsGrouping = isGrouping;
    }

    public boolean isGrouping() {
        return mIsGrouping;
    }

    /**
     * Returns true when tasks or banners changed and the stored state was replaced; false leaves
     * all stored state untouched. The payload itself is changed: it is filtered, and reference
     * tasks are appended to the list getNormalTaskList returns.
     */
    public boolean updateTaskList(UserTasks taskList) {
        mTaskFilter.filterInvalidTasks(taskList);
        List<TaskInfo> normalTaskList = taskList.getNormalTaskList();
        List<TaskInfo> referenceTaskList = taskList.getReferenceTaskList();
        if (ContainerUtil.hasData(referenceTaskList)) {
            // Reference tasks go after normal ones, so both the comparison and the flat display
            // use normal-then-reference order.
            normalTaskList.addAll(referenceTaskList);
        }
        // An empty banner array becomes null, matching the stored value when the previous payload
        // also had none.
        List<BannerLinker> banners = ContainerUtil.hasData(taskList.banners)
                ? Arrays.asList(taskList.banners) : null;
        // The || short-circuits, so banners are compared only when tasks match. Example: three
        // stored snapshots against two normal plus one reference task with equal fields, and equal
        // banners, gives false.
        if (isTaskListDifferent(mTaskShowList, normalTaskList)
                || isBannerListDifferent(mBannerList, banners)) {
            mTaskList = normalTaskList;
            TargetUtils.updateTargetGroupCache(taskList, mTaskList);
            if (ContainerUtil.hasData(taskList.classifiedTaskList)) {
                mClassifiedTasks = Arrays.asList(taskList.classifiedTaskList);
            }
            // Snapshots come from the same combined list, so the next call compares like with
            // like.
            mTaskShowList = TaskShowInfo.fromTaskList(normalTaskList);
            mBannerList = banners;
            return true;
        }
        return false;
    }

    /**
     * Delegates to ContainerUtil.isListDifferent with the snapshot comparator; when the lists are
     * judged equal, both sides are dumped to the debug log.
     */
    private boolean isTaskListDifferent(List<TaskShowInfo> mTaskShowList, List<TaskInfo> normalTaskList) {
        boolean ret = ContainerUtil.isListDifferent(mTaskShowList, normalTaskList, TASK_INFO_ELEMENT_COMPARATOR);
        if (!ret) {
            MvLog.debug(this, "task status log when same");
            DebugUtils.printTaskShowInfoStates(mTaskShowList, "taskshowinfo");
            DebugUtils.printTaskStates(normalTaskList, "taskinfo");
        }
        return ret;
    }

    private static boolean isBannerListDifferent(List<BannerLinker> list1, List<BannerLinker> list2) {
        return ContainerUtil.isListDifferent(list1, list2, BANNER_LINKER_ELEMENT_COMPARATOR);
    }

    /**
     * Builds a new list on every call; nothing is cached, so each call yields new item objects.
     */
    public List<ItemInfo> getItems() {
        return updateTaskItems();
    }

    private List<ItemInfo> updateTaskItems() {
        List<ItemInfo> itemInfoArrayList = new ArrayList<>();
        itemInfoArrayList.clear();
        VisibleItems visibleItems = new VisibleItems();
        addTaskItem(visibleItems);
        if (ContainerUtil.hasData(mBannerList)) {
            addBanners(visibleItems);
        }
        addTaskItemList(itemInfoArrayList, visibleItems);
        return itemInfoArrayList;
    }

    /**
     * Scratch state for one build: groups keyed by category main title, flat tasks, and banners
     * split by position.
     */
    private static class VisibleItems {
        Map<String, ItemGroup> grouped = ContainerUtil.createMap(0);
        List<ItemInfo> flattened = new ArrayList<>();
        List<ItemInfo> topBanners = new ArrayList<>();
        List<ItemInfo> bottomBanners = new ArrayList<>();
    }

    /**
     * Tasks at position 8 become custom items, using the image variant when cExt.bannerUrl has
     * data; this path reads task.cExt. All other tasks become common items.
     */
    private ItemInfo taskToItem(TaskInfo task) {
        ItemInfo item;
        if (task.isAtPosition(8L)) {
            if (ContainerUtil.hasData(task.cExt.bannerUrl)) {
                item = new CustomTaskWithImageTaskItemInfo(task);
            } else {
                item = new CustomTaskItemInfo(task);
            }
        } else {
            item = new CommonTaskItemInfo(task);
        }
        return item;
    }

    private void addTaskItem(VisibleItems visibleItems) {
        // Categories sharing a main title merge into one group. Example: two categories titled "A"
        // with 2 and 3 display tasks give one group of 5 items, whose titles come from the first
        // category.
        if (mIsGrouping) {
            for (ClassifiedTasks classifiedTasks : mClassifiedTasks) {
                ItemGroup itemGroup = visibleItems.grouped.get(classifiedTasks.mainTitle);
                if (itemGroup == null) {
                    itemGroup = new ItemGroup(classifiedTasks);
                    visibleItems.grouped.put(classifiedTasks.mainTitle, itemGroup);
                }
                if (ContainerUtil.isEmpty(itemGroup.items)) {
                    itemGroup.items = new ArrayList<>();
                }
                for (TaskInfo taskInfo : classifiedTasks.getDisplayTasks()) {
                    itemGroup.items.add(taskToItem(taskInfo));
                }
            }
        } else {
            for (TaskInfo task : mTaskList) {
                visibleItems.flattened.add(taskToItem(task));
            }

        }
    }

    /**
     * Small banners are paired into two-slot rows. A small banner fills the right slot of the open
     * row when that row reports isMissingRight for its position, which closes the row. Otherwise
     * it opens a new row in its own position's list. Big banners take a row alone and leave any
     * open row open.
     */
    private void addBanners(VisibleItems unGroupedData) {
        BannerItemInfo curBannerItemInfo = null;
        for (BannerLinker bannerLinker : mBannerList) {
            boolean isBottom = bannerLinker.isAtBottom();
            List<ItemInfo> banners = isBottom ? unGroupedData.bottomBanners : unGroupedData.topBanners;
            if (bannerLinker.isBigBanner()) {
                banners.add(new BigBannerItemInfo(bannerLinker));
            } else {
                if (curBannerItemInfo != null && curBannerItemInfo.isMissingRight(isBottom)) {
                    curBannerItemInfo.rightBannerLinker = bannerLinker;
                    curBannerItemInfo = null;
                } else {
                    // The new row replaces the open one as the pairing target; the old row stays
                    // in its list as it is.
                    if (curBannerItemInfo != null && !curBannerItemInfo.isCompleted()) {
                        MvLog.warn(this, "Uncompleted banner row, new row on %s", bannerLinker);
                    }
                    curBannerItemInfo = new BannerItemInfo(bannerLinker);
                    banners.add(curBannerItemInfo);
                }
            }
        }
    }

    /**
     * 把banner和items合并
     */
    private void addTaskItemList(List<ItemInfo> itemInfoList, VisibleItems visibleItems) {
        // Final order is top banners, then tasks, then bottom banners.
        if (ContainerUtil.hasData(visibleItems.topBanners)) {
            itemInfoList.addAll(visibleItems.topBanners);
        }
        if (mIsGrouping) {
            groupItems(itemInfoList, visibleItems);
        } else {
            if (ContainerUtil.hasData(visibleItems.flattened)) {
                itemInfoList.addAll(visibleItems.flattened);
            }
        }
        if (ContainerUtil.hasData(visibleItems.bottomBanners)) {
            itemInfoList.addAll(visibleItems.bottomBanners);
        }
    }

    /**
     * Each group with items contributes a header followed by its items, in the map's iteration
     * order; empty groups get no header.
     */
    private void groupItems(List<ItemInfo> itemInfoList, VisibleItems visibleItems) {
        for (Map.Entry<String, ItemGroup> stringItemListEntry : visibleItems.grouped.entrySet()) {
            ItemGroup itemGroup = stringItemListEntry.getValue();
            if (itemGroup != null && ContainerUtil.hasData(itemGroup.items)) {
                HeaderItemInfo headerItemInfo = new HeaderItemInfo(itemGroup);
                itemInfoList.add(headerItemInfo);
                itemInfoList.addAll(itemGroup.items);
            }
        }
    }

    /**
     * Minimal data for checking page update
     */
    public static class TaskShowInfo {

        public String name;
        public long id;
        int score;
        public int stat;
        int awardLength;
        public boolean grey;
        int targetCount;
        int finishCount;
        String cImg;
        boolean hasExt;
        // 默认按钮文案
        String beginText;
        String ongoingText;
        String awardText;

        /**
         * hasExt records whether cExt existed; the three button texts stay null when it did not.
         */
        TaskShowInfo(TaskInfo task) {
            name = task.name;
            id = task.id;
            stat = task.stat;
            score = task.getScore();
            awardLength = task.getAwardsCount();
            grey = task.grey;
            targetCount = task.targetCount;
            finishCount = task.finishCount;
            cImg = task.cImg;
            hasExt = task.cExt != null;
            if (task.cExt != null) {
                beginText = task.cExt.buttonText;
                ongoingText = task.cExt.buttonOngoingText;
                awardText = task.cExt.buttonAwardText;
            }
        }

        /**
         * Any mismatch in id, status, score, grey flag, counts, award count, name, image or cExt
         * presence makes the task different.
         */
        boolean isDifferent(TaskInfo task) {
            boolean different = this.id != task.id
                    || this.stat != task.stat
                    || this.score != task.score
                    || this.grey != task.grey
                    || this.targetCount != task.targetCount
                    || this.finishCount != task.finishCount
                    || this.awardLength != task.getAwardsCount()
                    || !TextUtils.equals(this.name, task.name)
                    || !TextUtils.equals(this.cImg, task.cImg)
                    || (this.hasExt ? task.cExt == null : task.cExt != null);
            // Button texts are checked only when the incoming task has cExt; a change in cExt
            // presence is already caught by the hasExt test above.
            if (task.cExt != null) {
                different = different
                        || !TextUtils.equals(this.beginText, task.cExt.buttonText)
                        || !TextUtils.equals(this.ongoingText, task.cExt.buttonOngoingText)
                        || !TextUtils.equals(this.awardText, task.cExt.buttonAwardText);
            }
            return different;
        }

        /**
         * Builds one snapshot per task, in the same order as the task list.
         */
        static List<TaskShowInfo> fromTaskList(List<TaskInfo> taskList) {
            List<TaskShowInfo> list = new ArrayList<>();
            for (TaskInfo task : taskList) {
                list.add(new TaskShowInfo(task));
            }
            return list;
        }
    }

    /**
     * Holds header data for one group. Its titles come from the first category seen with that main
     * title, and addTaskItem fills its items.
     */
    public static class ItemGroup {
        List<ItemInfo> items;
        String mainTitle;
        String subTitle;

        ItemGroup(ClassifiedTasks classifiedTasks) {
            this.mainTitle = classifiedTasks.mainTitle;
            this.subTitle = classifiedTasks.subTitle;
        }
    }
}
