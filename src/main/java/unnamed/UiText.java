/*
 * Holds the soft-key texts; SoftKeyScreen splits the label strip image into labels.length rows and
 * draws the row that leftKey or rightKey selects.
 */
package unnamed;

public final class UiText
{

  static String[]   labels = { "菜单", "返回", "开始", "退出", "确定",
      "跳过", "进入", "继续", "是", "否", "取消" };

  static boolean    initialized = initLabels();

  static boolean initLabels()
  {

    String[] credits = {
        "星河出品",
        "客服电话:",
        "12345678"
    };

    String[] hints = { "*键翻转" };

    String[] menuItems = {
        "角色",
        "统计",
        "宠物",
        "仓库",
        "村庄",
        "消息",
        "任务",
        "好友",
        "设定",
        "退出"
    };

    String[] progressTexts = {
        "读取中",
        "上传中",
        "下载中",
        "保存中"
    };

    return true;
  }
}
