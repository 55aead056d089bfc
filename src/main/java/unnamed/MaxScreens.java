package unnamed;

import com.siemens.ct.max.Max;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * The MAX interface screens (UI).
 */
public final class MaxScreens {
  /**
   * The screen announcing a new message.
   */
  private Page newMessageScreen;
  private Page secInScreen;
  private Page secSmsScreen;
  private Page genericScreen;

  /**
   * The main command of the generic screen.
   */
  private MenuItem mainCommand;

  private MenuItem optionCommand1;
  private MenuItem optionCommand2;
  private MenuItem optionCommand3;

  /**
   * Use getInstance() to obtain the one and only instance.
   */
  private MaxScreens() {}

  /**
   * The navigator shared by all screens.
   */
  private static SkinProperties navigator;

  private static boolean ready;

  /**
   * The one and only instance of this class.
   */
  private static MaxScreens instance;

  /**
   * Obtains a MaxScreens instance; creates it if it doesn't exist.
   *
   * @return the one and only reference to this class
   */

  public static final MaxScreens getInstance() {
    if (instance == null) {
      instance = new MaxScreens();
      ready = false;
      navigator = new SkinProperties();
      navigator.name = "http://max";
    }
    return instance;
  }

  /**
   * Finds or constructs a Page from a path.
   *
   * @param path the page name / path
   * @param justGet if true only the pages available without further processing are returned
   * @return the screen identified by the path, or null
   * @throws CodedException if failed
   */
  public final Page resolveScreen(String path, boolean justGet) throws CodedException {
    // Suffix matching makes the order of these checks significant: "disappear" is tested before
    // "appear" further down, because a path ending in "disappear" also ends in "appear".
    if (path.endsWith("home")) {
      return getHomeScreen();
    }
    if (path.endsWith("download")) {
      return getDownloadScreen();
    }
    if (path.endsWith("sms")) {
      return getSmsScreen();
    }
    if (path.endsWith("settings")) {
      return getSettingsScreen();
    }
    if (path.endsWith("help")) {
      return buildScreen("help", Settings.getLanguageString(87), new String[] { Settings.getLanguageString(11) }, localTarget("info"), Settings.getLanguageString(73), localTarget("home"), null, null, null, null);
    }
    if (path.endsWith("disappear")) {
      return getDisappearScreen();
    }

    if (path.endsWith("skinChooser")) {
      return getSkinChooserScreen();
    }

    // the remaining pages are not returned when only looking up
    if (justGet) {
      return null;
    }

    if (path.endsWith("appear")) {
      return getAppearScreen();
    }
    if (path.endsWith("exit")) {
      return getExitScreen();
    }
    if (path.endsWith("info-message")) {
      return createInfoMessageScreen("");
    }
    if (path.endsWith("sec-i")) {
      return getSecInScreen();
    }
    if (path.endsWith("sec-s")) {
      return getSecSmsScreen();
    }
    // Must stay ahead of the "subscribe" check, since "unsubscribe" also ends with "subscribe".
    if (path.endsWith("unsubscribe")) {
      return getUnsubscribeScreen();
    }
    if (path.endsWith("subscribe")) {
      return getSubscribeScreen();
    }
    if (path.endsWith("startup")) {
      return getStartupScreen();
    }
    if (path.endsWith("info")) {
      return buildScreen("info", Settings.getLanguageString(85), null, localTarget("home"), Settings.getLanguageString(87), localTarget("help"), Settings.getLanguageString(86), localTarget("legal"), Settings.getLanguageString(88), localTarget("about"));
    }
    if (path.endsWith("legal")) {
      return buildScreen("legal", Settings.getLanguageString(86), new String[] { Settings.getLanguageString(10) }, localTarget("info"), Settings.getLanguageString(73), localTarget("home"), null, null, null, null);
    }
    if (path.endsWith("info-sub")) {
      return buildScreen("info-sub", Settings.getLanguageString(85), new String[] { Settings.getLanguageString(120) }, localTarget("list"), Settings.getLanguageString(73), localTarget("list"), null, null, null, null);
    }
    if (path.endsWith("about")) {
      String mime = Settings.fillParam(Settings.getLanguageString(39), Settings.getProperty("MIDlet-Version"));
      String pl = Settings.fillParam(Settings.getLanguageString(40), Settings.getProperty("microedition.platform"));
      String vsn = Settings.fillParam(Settings.getLanguageString(41), Settings.getProperty("com.siemens.OSVersion"));
      String theme = Settings.fillParam(Settings.getLanguageString(121), Settings.getProperty("com.siemens.mp.theme"));
      if (Settings.hasPhonePilotDir) {
        theme = Settings.fillParam(Settings.getLanguageString(129), Settings.getProperty("com.siemens.mp.systemfolder.avatar.current"));
      }
      buildScreen("about", Settings.getLanguageString(88), new String[] { mime, pl, vsn, theme, Settings.getLanguageString(12) }, localTarget("info"), Settings.getLanguageString(73), localTarget("home"), null, null, null, null);
      // buildScreen sets hidden too; this repeats it before handing back the shared generic page.
      genericScreen.hidden = true;
      return genericScreen;
    }
    if (path.endsWith("clearInput")) {
      buildScreen("clearInput", Settings.getLanguageString(147), new String[] { Settings.getLanguageString(149) }, localTarget("settings"), Settings.getLanguageString(71), null, Settings.getLanguageString(72), localTarget("settings"), null, null);
      // The confirm item (label 71) gets no plain target, so the ActionLink is what runs when the
      // user confirms.
      ActionLink link = new ActionLink("action://cache", "clearInput");
      genericScreen.findItem(Settings.getLanguageString(71)).addAction(link);
      return genericScreen;
    }

    if (path.endsWith("clearCache")) {
      buildScreen("clearCache", Settings.getLanguageString(89), new String[] { Settings.getLanguageString(9) }, localTarget("settings"), Settings.getLanguageString(71), null, Settings.getLanguageString(72), localTarget("settings"), null, null);
      ActionLink link = new ActionLink("action://cache", "clear");
      genericScreen.findItem(Settings.getLanguageString(71)).addAction(link);
      return genericScreen;
    }

    if (path.endsWith("reset")) {
      buildScreen("reset", Settings.getLanguageString(119), new String[] { Settings.getLanguageString(138) }, localTarget("settings"), Settings.getLanguageString(71), null, Settings.getLanguageString(72), localTarget("settings"), null, null);
      ActionLink link = new ActionLink("action://reset", "action://reset");
      genericScreen.findItem(Settings.getLanguageString(71)).addAction(link);
      return genericScreen;
    }

    if (path.endsWith("error-detail")) {
      // A null currentError leaves the previous content in place.
      if (currentError != null) {
        errorScreen.setContent(new String[] { currentError });
      }
      return errorDetailScreen;
    }
    if (path.endsWith("error")) {
      return errorScreen;
    }
    if (path.endsWith("view")) {
      return getViewScreen();
    }
    if (path.endsWith("maxViewDD")) {
      // Viewing the descriptor enables the keys again; the "maxProcessDD" step disables them until a choice is made.
      KeyHandler.setEnabled(true);
      Page page = createDownloadProgressScreen("maxViewDD", Installer.getInstance().descriptor.getInfoLines(false), localTarget("maxProcessDD"));
      page.hidden = true;
      return page;
    }
    if (path.endsWith("maxProcessDD")) {
      KeyHandler.setEnabled(false);

      // Built under the name "maxViewDD" with no main command target, so it is shown as the same
      // page after processing.
      Page page = createDownloadProgressScreen("maxViewDD", Installer.getInstance().descriptor.getInfoLines(true), null);
      // With items still pending, the content text is cleared.
      if (Installer.getInstance().descriptor.counter != 0) {
        page.setSingleContent(null);
      }

      page.hidden = true;
      // The descriptor is reset only after its contents have been copied into the page.
      Installer.getInstance().descriptor.reset();
      return page;
    }
    if (path.endsWith("skinDeleter")) {
      return createSkinDeleterScreen();
    }
    if (path.endsWith("dl-success")) {
      return dlSuccessScreen;
    }
    // Matched with indexOf, not endsWith, because the skin names follow "skinHandler" in the path.
    if (path.indexOf("skinHandler") != -1) {
      return createSkinHandlerScreen(path);
    }
    if (path.endsWith("info-dl")) {
      return getInfoDlScreen();
    }
    if (path.endsWith("info-zip")) {
      return getInfoZipScreen();
    }
    if (path.endsWith("myDownloads")) {
      return getMyDownloadsScreen();
    }
    if (path.endsWith("saveDownloads")) {
      return getSaveDownloadsScreen();
    }
    // Download entries carry the entry name after '&', so only the prefix can be matched.
    if (path.startsWith("http://max#dl-view")) {
      return getDownloadViewScreen(path);
    }

    // could be a message
    Page fromMM;
    // Any path not known here is offered to the message manager before it becomes an error.
    if ((fromMM = MessageManager.getInstance().resolveScreen(path)) != null) {
      return fromMM;
    }

    // Unresolvable paths produce error code 510 and the error screen, not an exception.
    return createErrorScreen(new CodedException(CodedException.INVALID_RESPONSE, path), null);
  }

  /**
   * Creates the Max down loader progress report (visualization) screen.
   *
   * @param name the screen name
   * @param content the data to be displayed
   * @param commandTarget the target of the main command (or null)
   * @return the screen
   */
  private Page createDownloadProgressScreen(String name, String[] content, StringPair commandTarget) {
    Page page = buildScreen(name, Settings.getLanguageString(85), content, commandTarget, null, null, null, null, null, null);

    addLinkItem(page, Settings.getLanguageString(28), null, null, null, maxUri("info-message"), "action://downloader", "start", "src", Installer.getInstance().descriptor.getProperty("objectURI"));

    addLinkItem(page, Settings.getLanguageString(30), localTarget("maxViewDD"), null, null, null, null, null, null, null);

    addLinkItem(page, Settings.getLanguageString(29), Installer.getInstance().currentTarget(), null, null, null, "action://downloader", "sendStatus", "status", Integer.toString(902));

    return page;
  }

  /**
   * Prepares the MaxScreens.genericScreen instance.
   *
   *
   * @param name the screen name
   * @param title the screen title
   * @param content the content
   * @param commandTarget the command target
   * @param option1Text the first command text (or null)
   * @param option1Target the first command target (can be null if option1Text is null)
   * @param option2Text the second command text (or null)
   * @param option2Target the second command target (can be null if option2Text is null)
   * @param option3Text the third command text (or null)
   * @param option3Target the third command target (can be null if option3Text is null)
   * @return the Page instance
   */
  public final Page buildScreen(String name, String title, String[] content, StringPair commandTarget, String option1Text, StringPair option1Target, String option2Text, StringPair option2Target, String option3Text, StringPair option3Target) {
    // The shared page and commands are created once on first use; later calls only reset them.
    if (genericScreen == null) {
      genericScreen = new Page("", navigator);
      mainCommand = new MenuItem((byte) 3, null, null);
      genericScreen.customCommand = mainCommand;

      optionCommand1 = new MenuItem((byte) 2, null, null);
      optionCommand2 = new MenuItem((byte) 2, null, null);
      optionCommand3 = new MenuItem((byte) 2, null, null);
    }

    genericScreen.pageName = name;
    genericScreen.setTitle(title);
    genericScreen.setContent(content);
    // Commands are cleared before being refilled so no target or action from the previous screen
    // survives.
    mainCommand.clear();
    mainCommand.setLocation(commandTarget);
    // Items are removed before the options are re-added, keeping the order option1, option2,
    // option3.
    genericScreen.clearItems();
    genericScreen.hidden = true;
    genericScreen.locked = false;

    optionCommand1.clear();
    if (option1Text != null) {
      optionCommand1.type = 2;
      optionCommand1.setName(option1Text);
      optionCommand1.setLocation(option1Target);
      genericScreen.addItem(optionCommand1);
    }

    optionCommand2.clear();
    if (option2Text != null) {
      optionCommand2.type = 2;
      optionCommand2.setName(option2Text);
      optionCommand2.setLocation(option2Target);
      genericScreen.addItem(optionCommand2);
    }

    optionCommand3.clear();
    if (option3Text != null) {
      optionCommand3.type = 2;
      optionCommand3.setName(option3Text);
      optionCommand3.setLocation(option3Target);
      genericScreen.addItem(optionCommand3);
    }

    return genericScreen;
  }

  /**
   * Creates the skin installer handler screen.
   *
   * @param homeTarget the requested path holding the chosen and the current skin
   * @return the screen
   */
  public final Page createSkinHandlerScreen(String homeTarget) {
    // path format: ...skinHandler&<chosen skin>&<current skin>

    int separator = homeTarget.indexOf('&');
    String skins = homeTarget.substring(separator + 1);

    separator = skins.indexOf('&');
    String skinResult = skins.substring(0, separator);

    String caption = null;
    StringPair deleteTarget = null;

    String toBeInstalled = SkinManager.getRequestedSkin();

    // Only custom skins get the second option (caption 63) that leads to the skin deleter.
    if (SkinManager.isCustomSkin(skinResult)) {
      // this is a custom skin
      caption = Settings.getLanguageString(63);
      deleteTarget = localTarget("skinDeleter");
    }

    buildScreen("skinHandler", Settings.getLanguageString(134), null, localTarget("skinChooser"), Settings.getLanguageString(116), localTarget("skinChooser"), caption, deleteTarget, null, null);
    // Set after buildScreen, because buildScreen clears the shared commands.
    optionCommand1.addAction(new ActionLink("action://skinActivator", skinResult));
    mainCommand.addAction(new ActionLink("action://skinChanger", toBeInstalled));

    return genericScreen;
  }

  /**
   * Creates the skin deleter confirmation screen.
   *
   * @return the screen
   */
  public final Page createSkinDeleterScreen() {
    buildScreen("skinHandler", Settings.getLanguageString(134), null, localTarget("skinChooser"), Settings.getLanguageString(71), localTarget("skinChooser"), Settings.getLanguageString(72), localTarget("skinChooser"), null, null);
    genericScreen.setSingleContent(Settings.getLanguageString(135));
    // The skin deleter action has no argument; it acts on whatever skin the deleter works with.
    optionCommand1.addAction(new ActionLink("action://skinDeleter", null));
    // Set after buildScreen, which would otherwise reset the type to 2.
    optionCommand1.type = 1;
    return genericScreen;
  }

  private Page overwriteScreen;

  /**
   * Obtains the Page displaying the overwrite question screen.
   *
   * @param filename the name of the file to be overwritten
   * @return the screen
   */
  public final Page getOverwriteScreen(String filename) {
    // Built once; only the question text changes per call.
    if (overwriteScreen == null) {
      overwriteScreen = new Page("overwrite", navigator);

      MenuItem mi;

      mi = new MenuItem((byte) 2, Settings.getLanguageString(71), localTarget("home"));
      // Both answers go home; the property value is what tells the yes item from the no item.
      mi.putParam("max:fileOverwrite", "true");
      mi.setLocation(localTarget("home"));
      overwriteScreen.addItem(mi);

      mi = new MenuItem((byte) 2, Settings.getLanguageString(72), localTarget("home"));
      mi.putParam("max:fileOverwrite", "false");
      mi.setLocation(localTarget("home"));
      overwriteScreen.addItem(mi);

      overwriteScreen.hidden = true;
    }

    // inserts the overwrite data
    overwriteScreen.setSingleContent(Settings.fillParam(Settings.getLanguageString(118), filename));

    return overwriteScreen;
  }

  /**
   * Returns the skin chooser screen.
   *
   * @return the screen
   */
  public final Page getSkinChooserScreen() {
    // Shows progress while the skin list is rebuilt; setLightOn(false) at the end turns the light off.
    Max.getGame().showProgressRange(0, 100, 4);
    if (skinChooserScreen == null) {
      skinChooserScreen = new Page("skinChooser", Settings.getLanguageString(134), navigator);
      skinChooserScreen.sceneId = 320;
      skinChooserScreen.customCommand = new MenuItem((byte) 3, null, localTarget("settings"));
    }

    // The list is rebuilt on every call, so newly installed or deleted skins show up.
    skinChooserScreen.clearItems();

    SkinManager.initConfig();
    String[] skinNames = SkinManager.listSkins();

    String schemeURL;
    // A download entry is offered only when no scheme is applied yet and a source path is known.
    if (!SkinManager.isSchemeApplied() && (schemeURL = SkinManager.getDefaultSkinExtra()) != null) {
      MenuItem mi = new MenuItem((byte) 2, Settings.getLanguageString(136), null);
      ActionLink al = new ActionLink("action://downloader", "start");
      al.putParam("src", schemeURL);
      mi.addAction(al);
      skinChooserScreen.addItem(mi);
    }

    MenuItem[] mis = new MenuItem[skinNames.length];
    String existingSkin = SkinManager.getRequestedSkin();

    for (int i = 0; i < skinNames.length; i++) {
      String skinOption;
      // The built-in skin names get localized labels; any other name is shown as it is.
      if (skinNames[i].equals("minimal")) {
        skinOption = Settings.getLanguageString(82);
      } else if (skinNames[i].equals("standard")) {
        skinOption = SkinManager.getDefaultSkinName();
        if (skinOption == null) {
          skinOption = Settings.getLanguageString(84);
        }
      } else if (skinNames[i].equals("theme")) {
        skinOption = Settings.getLanguageString(100);
      } else if (skinNames[i].equals("avatar")) {
        skinOption = Settings.getLanguageString(128);
      } else {
        skinOption = skinNames[i];
      }
      // Builds "skinHandler&<skin>&<current skin>", the format createSkinHandlerScreen parses.
      StringBuffer sb = new StringBuffer(100);
      sb.append("skinHandler&");
      sb.append(skinNames[i]);
      sb.append('&');
      sb.append(existingSkin);

      mis[i] = new MenuItem((byte) 15, skinOption, localTarget(sb.toString()), "max:skin", skinNames[i]);
      mis[i].addAction(new ActionLink("action://skinChanger", skinOption));
      skinChooserScreen.addItem(mis[i]);
    }

    Max.getGame().setLightOn(false);
    return skinChooserScreen;
  }

  /**
   * The screen which exits the application.
   */
  private Page exitScreen;

  private Page disappearScreen;
  private Page questionScreen;
  private Page errorScreen;
  private Page errorDetailScreen;

  private String currentError;
  /**
   * Created at instance construction, so Settings must already be able to provide language
   * strings.
   */
  public MenuItem disappearCommand = new MenuItem((byte) 2, Settings.getLanguageString(65), localTarget("disappear"));

  /**
   * Builds and returns the MaxScreens.exitScreen instance.
   *
   * @return the screen
   */

  public final Page getExitScreen() {
    if (exitScreen == null) {
      exitScreen = new Page("exit", navigator);
      final ActionLink l = new ActionLink("action://exiter", "exit");
      exitScreen.addAnchor(l);
    }
    return exitScreen;
  }

  private Page homeScreen;

  /**
   * True once the welcome text has been removed from the home screen.
   */
  private boolean homeStale;

  /**
   * The transfer screen which stays visible during download.
   */
  private Page downloadScreen;
  private Page dlSuccessScreen;
  private Page infoDlScreen;
  private Page subscribeScreen;
  private Page unsubscribeScreen;
  private Page smsScreen;

  private Page appearScreen;

  /**
   * Obtains the download progress screen.
   *
   * @return the screen
   */
  public final Page getDownloadScreen() {
    if (downloadScreen == null) {
      downloadScreen = new Page("download", Settings.getLanguageString(59), navigator);
      downloadScreen.sceneId = 360;
      final ItemList list = new DefaultItemList();
      // The body holds a text and a numeric attribute initialized to the plain font height.
      list.add(new TextValue(Settings.getLanguageString(13)));
      list.add(new IntAttribute(Settings.plainFont.getHeight()));

      downloadScreen.content = list;
      final ActionLink al = new ActionLink("action://downloader", "cancel");
      // On cancel the downloader goes to "info-message"; language string 22 is the fallback text.
      al.putValueWithFallback("cancellation", "info-message", Settings.getLanguageString(22));

      final MenuItem menu = new MenuItem((byte) 1, Settings.getLanguageString(62), null);
      menu.addAction(al);

      downloadScreen.addItem(menu);
    }
    return downloadScreen;
  }

  /**
   * Obtains the subscription progress screen.
   *
   * @return the screen
   */
  public final Page getSubscribeScreen() {
    if (subscribeScreen == null) {
      subscribeScreen = new Page("subscribe", Settings.getLanguageString(78), navigator);
      subscribeScreen.sceneId = 360;
      final ItemList list = new DefaultItemList();
      list.add(new TextValue(Settings.getLanguageString(16)));
      list.add(new IntAttribute());

      subscribeScreen.content = list;
      final ActionLink al = new ActionLink("action://dl-subscribe", "cancel");
      al.putValueWithFallback("cancellation", "info-message", Settings.getLanguageString(23));

      final MenuItem menu = new MenuItem((byte) 1, Settings.getLanguageString(62), null);
      menu.addAction(al);

      subscribeScreen.addItem(menu);
    }
    return subscribeScreen;
  }

  /**
   * Obtains the unsubscription progress screen.
   *
   * @return the screen
   */
  public final Page getUnsubscribeScreen() {
    if (unsubscribeScreen == null) {
      unsubscribeScreen = new Page("unsubscribe", Settings.getLanguageString(79), navigator);
      unsubscribeScreen.sceneId = 360;
      final ItemList list = new DefaultItemList();
      list.add(new TextValue(Settings.getLanguageString(17)));
      list.add(new IntAttribute());

      unsubscribeScreen.content = list;
      final ActionLink al = new ActionLink("action://dl-unsubscribe", "cancel");
      al.putValueWithFallback("cancellation", "info-message", Settings.getLanguageString(24));

      final MenuItem menu = new MenuItem((byte) 1, Settings.getLanguageString(62), null);
      menu.addAction(al);

      unsubscribeScreen.addItem(menu);
    }
    return unsubscribeScreen;
  }

  /**
   * Obtains the Page displaying the sending SMS screen.
   *
   * @return the screen
   */
  public final Page getSmsScreen() {
    if (smsScreen == null) {
      smsScreen = new Page("sms", navigator);
      smsScreen.sceneId = 320;
      smsScreen.setSingleContent(Settings.getLanguageString(14));
      // priority values on these fixed screens are set once at creation.
      smsScreen.priority = 1;
    }
    return smsScreen;
  }

  /**
   * Obtains the Page displaying the initial security screen for SEC-I.
   *
   * @return the screen
   */
  public final Page getSecInScreen() {
    if (secInScreen == null) {
      secInScreen = new Page("sec-i", navigator);
      secInScreen.sceneId = 320;
      secInScreen.setSingleContent(Settings.getLanguageString(36));

      MenuItem mi;
      // Each choice writes "max:sec:http" with one of once, session, always or no.
      mi = new MenuItem((byte) 6, Settings.getLanguageString(108), "max:sec:http", "once");
      secInScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(109), "max:sec:http", "session");
      secInScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(110), "max:sec:http", "always");
      secInScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(112), "max:sec:http", "no");
      secInScreen.addItem(mi);
      secInScreen.priority = 2;
    }
    return secInScreen;
  }

  /**
   * Obtains the Page displaying the initial security screen for SEC-S.
   *
   * @return the screen
   */
  public final Page getSecSmsScreen() {
    if (secSmsScreen == null) {
      secSmsScreen = new Page("sec-s", navigator);
      secSmsScreen.sceneId = 320;
      secSmsScreen.setSingleContent(Settings.getLanguageString(37));

      MenuItem mi;
      mi = new MenuItem((byte) 6, Settings.getLanguageString(108), "max:sec:sms", "once");
      secSmsScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(109), "max:sec:sms", "session");
      secSmsScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(110), "max:sec:sms", "always");
      secSmsScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(112), "max:sec:sms", "no");
      secSmsScreen.addItem(mi);
      secSmsScreen.priority = 2;
    }
    return secSmsScreen;
  }

  /**
   * Obtains the Page displaying the currently last error.
   *
   * @param exc the exception to display, null means reshow the error
   * @param cmdTarget the target of the main command
   * @return the screen
   */
  public final Page createErrorScreen(final CodedException exc, StringPair cmdTarget) {
    String mainText = null;
    // Cleared first so a null exc shows the error screen without a stale suggestion.
    currentError = null;

    if (exc != null) {
      mainText = exc.getDescription();
      currentError = exc.getSuggestion();
    }

    if (errorScreen == null) {
      errorScreen = new Page("error", Settings.getLanguageString(64), navigator);
      errorScreen.hidden = true;
      errorScreen.sceneId = 320;
    }

    errorScreen.clearItems();
    StringPair cmd = cmdTarget;

    // A back target pointing at the message page is replaced with home.
    if (maxUri("message").equals(cmdTarget)) {
      // prevent a "back" which just returns back to the app screen
      cmd = localTarget("home");
    }

    // prevents loops
    if (cmd != null) {
      StringBuffer sb = new StringBuffer(10);
      sb.append(cmd.prefix);
      sb.append(cmd.text);
      String target = sb.toString();

      if (target.equals(maxUri("appear")) || target.equals(maxUri("message"))) {
        cmd = localTarget("home");
      }
    } else {
      cmd = localTarget("home");
    }

    // The detail screen and its link exist only when the exception has a description.
    if (mainText != null) {
      // create the detail screen
      if (errorDetailScreen == null) {
        errorDetailScreen = new Page("error-detail", Settings.getLanguageString(64), navigator);
        errorDetailScreen.hidden = true;
        errorDetailScreen.sceneId = 320;
      }

      errorDetailScreen.clearItems();

      errorDetailScreen.setContent(new String[] { mainText });
      errorDetailScreen.customCommand = new MenuItem((byte) 3, null, localTarget("error"));

      errorScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(85), localTarget("error-detail")));
      errorDetailScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(73), cmd));
    }
    final String cap = Settings.getLanguageString(42);
    if (currentError != null) {
      // The caption is always the first line; the suggestion follows when present.
      errorScreen.setContent(new String[] { cap, currentError });
    } else {
      errorScreen.setContent(new String[] { cap });
    }

    errorScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(73), cmd));
    return errorScreen;
  }

  /**
   * Builds the question screen with up to two choices.
   * A choice labelled "no" also becomes the main command, which returns to the current page.
   *
   * @param question the question text
   * @param choice1 the first choice (can be null)
   * @param target1 the target of the first choice (can be null)
   * @param choice2 the second choice (can be null)
   * @param target2 the target of the second choice (can be null)
   * @return the screen
   */
  public final Page createQuestionScreen(String question, String choice1, StringPair target1, String choice2, StringPair target2) {
    if (questionScreen == null) {
      questionScreen = new Page("question", Settings.getLanguageString(81), navigator);
      questionScreen.hidden = false;
      questionScreen.sceneId = 320;
    }

    questionScreen.setContent(new String[] { question });
    questionScreen.clearItems();

    Page current = Max.getGame().currentPage;
    // The back command returns to whatever page was current when the question was asked;
    // Max.currentPage must not be null.
    MenuItem backing = new MenuItem((byte) 3, "", current.toLink());

    if (choice1 != null && target1 != null) {
      MenuItem mi = new MenuItem((byte) 20, choice1, target1);
      questionScreen.addItem(mi);
      // Only a choice whose label equals language string 72 installs that back command; if both
      // match, the second wins.
      if (Settings.getLanguageString(72).equals(choice1)) {
        questionScreen.customCommand = backing;
      }
    }
    if (choice2 != null && target2 != null) {
      MenuItem mi = new MenuItem((byte) 20, choice2, target2);
      questionScreen.addItem(mi);
      if (Settings.getLanguageString(72).equals(choice2)) {
        questionScreen.customCommand = backing;
      }
    }
    return questionScreen;
  }

  private MenuItem infoCommand;

  /**
   * Builds a new screen displaying an information message.
   *
   * @param message the message text
   * @return the screen
   */
  public final Page createInfoMessageScreen(String message) {
    // A new Page per call, unlike most screens here, so several messages can coexist; infoCommand
    // always refers to the latest one.
    Page dialog = new Page("info-message", Settings.getLanguageString(66), navigator);
    dialog.sceneId = 320;
    infoCommand = new MenuItem((byte) 2, Settings.getLanguageString(73), localTarget("home"));
    dialog.hidden = false;
    dialog.setSingleContent(message);
    dialog.addItem(infoCommand);
    return dialog;
  }

  /**
   * Returns the new message screen and builds it if needed.
   *
   * @return the screen
   */
  public final Page getNewMessageScreen() {
    if (newMessageScreen == null) {
      newMessageScreen = new Page("new-message", navigator);
      newMessageScreen.setContent(new String[] { Settings.getLanguageString(0) });
      newMessageScreen.sceneId = 340;
      newMessageScreen.priority = 1;
    }
    return newMessageScreen;
  }

  /**
   * Returns the appear screen and builds it if needed.
   *
   * @return the screen
   */
  public final Page getAppearScreen() {
    if (appearScreen == null) {
      appearScreen = new Page("appear", navigator);
      appearScreen.sceneId = 300;
      appearScreen.priority = 1;
    }
    return appearScreen;
  }

  /**
   * Returns the disappear screen and builds it if needed.
   *
   * @return the screen
   */
  public final Page getDisappearScreen() {
    if (disappearScreen == null) {
      disappearScreen = new Page("disappear", navigator);
      disappearScreen.sceneId = 310;
      // When its scene has ended, this screen goes on to the exit screen.
      MenuItem mi = new MenuItem((byte) 4, null, localTarget("exit"));
      disappearScreen.exitCommand = mi;
    }
    return disappearScreen;
  }

  /**
   * Builds the startup screen.
   *
   * @param target the target to continue with, null means the home screen
   * @return the screen
   */
  public final Page createStartupScreen(String target) {
    String uri = target;
    if (target == null) {
      uri = maxUri("home");
    }
    // The same string serves as both parts of the StringPair for an absolute target.
    StringPair link = new StringPair(uri, uri);

    Page page = new Page("startup", Settings.getLanguageString(34), navigator);
    page.sceneId = 320;
    page.setContent(new String[] { Settings.getLanguageString(32) });

    MenuItem yes = new MenuItem((byte) 2, Settings.getLanguageString(71), localTarget("sms"));
    ActionLink action;
    // The yes item targets the sms page; a message manager action replaces the plain link when one
    // is available.
    if ((action = MessageManager.getInstance().buildSubscriptionAction(true, uri)) != null) {
      yes.addAction(action);
    }
    page.addItem(yes);
    page.addItem(new MenuItem((byte) 2, Settings.getLanguageString(72), link));
    // The main command continues to the target, the same as answering no.
    page.customCommand = new MenuItem((byte) 3, "", link);
    return page;
  }

  /**
   * Builds the startup screen which continues with the home screen.
   *
   * @return the screen
   */
  public final Page getStartupScreen() {
    return createStartupScreen(null);
  }

  /**
   * Returns the Max Browser home screen and rebuild if necessary.
   *
   * @return the screen
   */
  public final Page getHomeScreen() {
    final int messageCount = MessageManager.getInstance().getMessageCount();
    DownloadHistory dl = DownloadHistory.getInstance();

    // Rebuilt when missing, when messages arrived before the list entry was ever offered, or when
    // the download history changed.
    if (homeScreen == null || (!ready && messageCount > 0 || dl.changed)) {
      homeScreen = new Page("home", Settings.getLanguageString(60), navigator);
      homeScreen.sceneId = 320;

      // Once invalidateHome has run, rebuilt home screens no longer show the welcome text.
      if (!homeStale) {
        homeScreen.setSingleContent(Settings.getLanguageString(130));
      } else {
        homeScreen.setContent((String[]) null);
      }

      // read the home links from the application properties
      for (int i = 1; i < 20; i++) {
        String link = MaxSettings.getAppProperty("Home-" + i);
        if (link != null) {
          int idx = link.indexOf(",");
          if (idx != -1) {
            try {
              String name = link.substring(0, idx).trim();
              String uri = link.substring(idx + 1).trim();
              if (name != null && name.length() != 0 && uri != null && uri.length() != 0) {
                homeScreen.addItem(new MenuItem((byte) 2, name, new StringPair(uri, uri)));
              }
            } catch (RuntimeException e) {
              // nothing to do
            }
          }
        }
      }

      // the misspelled property names are accepted as well
      String subscriptionOn = MaxSettings.getAppProperty("Subscription-On");
      if (subscriptionOn == null) {
        subscriptionOn = MaxSettings.getAppProperty("Subscribtion-On");
      }

      String subscriptionOff = MaxSettings.getAppProperty("Subscription-Off");
      if (subscriptionOff == null) {
        subscriptionOff = MaxSettings.getAppProperty("Subscribtion-Off");
      }

      // The list entry appears when messages exist or both subscription properties are set; ready
      // then stays true so new messages alone no longer force a rebuild.
      if (messageCount > 0 || (subscriptionOn != null && subscriptionOff != null)) {
        // offer the subscription / message screen to the user
        ready = true;
        homeScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(67), localTarget("list")));
      }

      if (!dl.isEmpty()) {
        homeScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(133), localTarget("myDownloads")));
      }
      dl.changed = true;

      homeScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(75), localTarget("settings")));
      homeScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(85), localTarget("info")));
      if (!Settings.inDataDir) {
        homeScreen.addItem(disappearCommand);
      }
    }

    // Every call scrolls the home screen back to the top.
    homeScreen.priority = 0;
    return homeScreen;
  }

  /**
   * Removes the welcome text from the home screen.
   */
  public final void invalidateHome() {
    homeStale = true;
    if (homeScreen != null) {
      homeScreen.setSingleContent(null);
    }
  }

  /**
   * Returns the path for internal Max Browser references.
   *
   * @param localPart the part after the hash (#)
   * @return the complete path
   */
  public static final String maxUri(String localPart) {
    StringBuffer sb = new StringBuffer(50);
    sb.append("http://max");
    sb.append('#');
    sb.append(localPart);
    return sb.toString();
  }

  /**
   * Returns the reference for the local base page.
   *
   * @param localPart the part after the hash (#)
   * @return the reference
   */
  public static final StringPair localTarget(String localPart) {
    StringBuffer sb = new StringBuffer();
    sb.append('#');
    sb.append(localPart);
    return new StringPair(sb.toString(), "http://max");
  }

  /**
   * The settings screen.
   */
  private Page settingsScreen;

  /**
   * The page listing all downloaded content.
   */
  private Page myDownloadsScreen;

  /**
   * The page listing all available local skins.
   */
  private Page skinChooserScreen;

  /**
   * The page which allows the user to save its downloads to either FFS or MMC.
   */
  private Page saveDownloadsScreen;

  /**
   * Builds and returns the settingsScreen instance.
   *
   * @return the screen
   */
  public final Page getSettingsScreen() {
    if (settingsScreen == null) {
      settingsScreen = new Page("settings", Settings.getLanguageString(75), navigator);
      settingsScreen.sceneId = 320;

      settingsScreen.addItem(new MenuItem((byte) 5, Settings.getLanguageString(76), "max:sound", Settings.getProperty("max:sound")));
      settingsScreen.addItem(new MenuItem((byte) 5, Settings.getLanguageString(147), "max:saveUserInput", Settings.getProperty("max:saveUserInput")));
      settingsScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(134), localTarget("skinChooser")));

      String base = MaxSettings.getAppProperty("MMC-Root");
      // The save location item needs a non-S6 device and an existing "MMC-Root" folder; the check
      // happens only on first build.
      if (Settings.isNotS6() && base != null && MimeRegistry.folderExists(base)) {
        settingsScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(145), localTarget("saveDownloads")));
      }

      settingsScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(148), localTarget("clearInput")));
      settingsScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(89), localTarget("clearCache")));
      settingsScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(119), localTarget("reset")));
      settingsScreen.customCommand = new MenuItem((byte) 3, null, localTarget("home"));
    }
    return settingsScreen;
  }

  /**
   * Provides access to a downloaded entry and builds the myDownloadsScreen if needed.
   *
   * @return the screen
   */
  public final Page getMyDownloadsScreen() {
    if (myDownloadsScreen == null) {
      myDownloadsScreen = new Page("myDownloads", Settings.getLanguageString(133), navigator);
    } else {
      // Cleared and refilled from the history on every call.
      myDownloadsScreen.clearItems();
    }

    DownloadHistory dh = DownloadHistory.getInstance();
    dh.populateList(myDownloadsScreen);

    return myDownloadsScreen;
  }

  /**
   * Provides access to a downloaded entry.
   *
   * @param path the path holding the entry name after the '&amp;'
   * @return the screen
   * @throws CodedException if the path holds no entry name
   */
  public final Page getDownloadViewScreen(String path) throws CodedException {
    final int idx = path.indexOf('&');
    Page thisPage = null;

    // An '&' at index 0 or missing means no entry name, which throws code 210.
    if (idx <= 0) {
      throw new CodedException(210);
    } else {
      final String name = path.substring(idx + 1);
      String file = DownloadHistory.getInstance().getFile(name);
      String type = DownloadHistory.getInstance().getType(name);
      String additionalName = DownloadHistory.getInstance().getNote(name);
      thisPage = createDownloadResultScreen(localTarget("myDownloads"), type, null, file, additionalName);
    }
    return thisPage;
  }

  private String currentUri;
  private String currentType;

  /**
   * Provides access to a newly downloaded entry.
   *
   * @param target the target to return to
   * @param contentType the content type of the entry
   * @param info the text to display (or null)
   * @param uri the location of the entry
   * @param note the name to use when the application name is unknown
   * @return the screen
   */
  public final Page createDownloadResultScreen(StringPair target, String contentType, String info, String uri, String note) {
    // Stored for the later info, view and path screens, which read these fields.
    currentUri = uri;
    currentType = contentType;

    String internalAppLabel = null;
    StringPair internalAppTarget = null;

    ActionLink launchAL = null;

    byte type = -1;
    String path = currentUri;

    // compute the success screen data
    if (contentType != null && (type = MimeRegistry.getTypeCode(contentType)) != -1) {
      boolean preview = MimeRegistry.isPreviewable(contentType);
      boolean internal = MimeRegistry.isSupported(contentType);

      switch (type) {
        case 0:
          if (preview) {
            internalAppLabel = Settings.getLanguageString(92);
            internalAppTarget = localTarget("view");
          }
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_RINGTO_MNU");
          }
          break;

        case 1:
          if (preview) {
            internalAppLabel = Settings.getLanguageString(80);
            internalAppTarget = localTarget("view");
          }
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_DISPLAYMNU");
          }
          break;

        case 2:
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_SCREENSAVR");
          }
          break;

        case 4:
          if (preview) {
            internalAppLabel = Settings.getLanguageString(92);
            internalAppTarget = localTarget("view");
          }
          break;

        case 5:
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_THEMES_MNU");
          }
          break;

        case 7:
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_TEXT_INPUT");
          }
          break;

        case 9:
        case 14:
          if (preview) {
            StringBuffer sb = new StringBuffer(100);
            sb.append("javaexec://");

            if (path.startsWith("file:///")) {
              path = path.substring(7);
            }

            if (path.endsWith(".jar")) {
              int idx = path.lastIndexOf('/');
              if (idx != -1) {
                path = path.substring(0, idx);
              }
            }

            // For type 14 the path is replaced by the "EMOTY" folder in the Java applications
            // directory; if that folder does not exist, the switch is left without a launch
            // action.
            if (type == 14) {
              String dir = System.getProperty("com.siemens.mp.systemfolder.java.applications");
              if (dir == null) {
                dir = MaxSettings.getAppProperty("Dir-Java-Applications");
              }

              path = dir + "/" + "EMOTY";

              FileConnection fc = null;
              try {
                fc = (FileConnection) Connector.open("file:///" + path);
                if (fc.exists()) {
                  path = "/" + path + "/" + "EMOTY" + ".jad";
                } else {
                  break;
                }
              } catch (IOException e) {
                // ignore
              } finally {
                try {
                  if (fc != null) {
                    fc.close();
                  }
                } catch (IOException e) {
                  // ignore
                }
              }
            }

            sb.append(path);

            launchAL = new ActionLink("action://platform", sb.toString());
          }
          break;

        case 12:
          if (internal) {
            launchAL = new ActionLink("action://platform", "native://STUP_AVATAR_MNU");
          }
          break;

        default:
          break;
      }
    }

    if (dlSuccessScreen == null) {
      dlSuccessScreen = new Page("dl-success", navigator);
    }

    // Reads currentUri, so it must run after the field is set above.
    String size = buildFilePath(true);

    if (info == null) {
      dlSuccessScreen.setSingleContent(null);
    } else {
      if (size == null) {
        dlSuccessScreen.setSingleContent(info);
      } else {
        String[] txts = new String[] { info, size };
        dlSuccessScreen.setContent(txts);
      }
    }
    dlSuccessScreen.customCommand = new MenuItem((byte) 3, null, target);
    dlSuccessScreen.clearItems();

    if (launchAL != null) {
      String cap = null;
      // Type 9 labels the launch item with the application name, falling back to the note.
      if (type == 9) {
        if ((cap = Installer.getAppName()) == null) {
          cap = note;
        }
        cap = Settings.fillParam(Settings.getLanguageString(132), cap);
      } else if (type == 14) {
        cap = "EMOTY";
      } else {
        cap = Settings.getLanguageString(131);
      }

      MenuItem cmd = new MenuItem((byte) 1, cap, null);
      cmd.addAction(launchAL);
      dlSuccessScreen.addItem(cmd);
    }

    if (internalAppLabel != null && internalAppTarget != null) {
      dlSuccessScreen.addItem(new MenuItem((byte) 2, internalAppLabel, internalAppTarget));
    }

    // ZIP archives (type 11) get their own info page; other files only when a displayable path
    // exists.
    if (11 == type) {
      dlSuccessScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(85), localTarget("info-zip")));
    } else if (size != null) {
      dlSuccessScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(85), localTarget("info-dl")));
    }
    dlSuccessScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(99), target));

    return dlSuccessScreen;
  }

  /**
   * Returns an information screen related to the last download.
   *
   * @return the screen
   */
  public final Page getInfoDlScreen() {
    if (infoDlScreen == null) {
      infoDlScreen = new Page("info-dl", Settings.getLanguageString(85), navigator);
      infoDlScreen.sceneId = 320;
      infoDlScreen.hidden = true;

      infoDlScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(73), localTarget("dl-success")));
      infoDlScreen.customCommand = new MenuItem((byte) 3, null, localTarget("dl-success"));
    }

    // Three lines: file name, size, and the folder path, which may be null.
    String[] data = new String[3];

    int idx = currentUri.lastIndexOf('/');
    data[0] = currentUri.substring(idx + 1);

    long size = FileStore.getFileSize(currentUri);
    String sz = FileStore.formatSize(size);
    data[1] = Settings.getLanguageString(95) + ": " + sz;
    data[2] = buildFilePath(true);

    infoDlScreen.setContent(data);
    // Clears the success screen text when the info page is shown; dlSuccessScreen must already
    // exist.
    dlSuccessScreen.setSingleContent(null);
    return infoDlScreen;
  }

  /**
   * Builds the file name based on the mass storage root.
   *
   * @param removeFile divides the file name from the path
   * @return the string or null if not compliant with this task
   */
  private String buildFilePath(boolean removeFile) {
    String path = currentUri;
    if (path == null) {
      return null;
    }

    if (path.startsWith("file:///")) {
      path = path.substring(8);
    }

    if (path.startsWith("2:") || path.toLowerCase().startsWith("0:/system/") || path.endsWith(".zip")) {
      return null;
    }

    String format = "%1";
    String mmcRoot = MaxSettings.getAppProperty("MMC-Root");

    if (path.startsWith("0:")) {
      format = Settings.getLanguageString(143);
      path = path.substring(3);
    } else if (mmcRoot != null && path.startsWith(mmcRoot)) {
      format = Settings.getLanguageString(144);
      // Cuts three characters, the same length as a "0:/" root.
      path = path.substring(3);
    }

    if (removeFile) {
      int idx = path.lastIndexOf('/');
      if (idx != -1) {
        path = path.substring(0, idx);
      }
    }
    path = Settings.replaceFirst(format, path, "%1");

    return path.replace('/', '\\');
  }

  /**
   * Returns the save downloads screen.
   *
   * @return the screen
   */
  public final Page getSaveDownloadsScreen() {
    if (saveDownloadsScreen == null) {
      saveDownloadsScreen = new Page("saveDownloads", Settings.getLanguageString(145), navigator);
      MenuItem mi;
      mi = new MenuItem((byte) 6, Settings.getLanguageString(142), null, "max:defaultStorage", "ffs");
      saveDownloadsScreen.addItem(mi);
      mi = new MenuItem((byte) 6, Settings.getLanguageString(141), null, "max:defaultStorage", "mmc");
      saveDownloadsScreen.addItem(mi);
    }
    return saveDownloadsScreen;
  }

  /**
   * Returns the view screen which shows or plays the last download.
   *
   * @return the screen, or null if the content type can't be viewed
   */
  public final Page getViewScreen() {
    final byte type = MimeRegistry.getTypeCode(currentType);
    Page page = null;

    if (type == 1) {
      Image image = null;
      try {
        // Reads the image from the file system; any load failure or a width of -1 falls back to
        // the placeholder image.
        FileStore.setMode(0);
        if ((image = FileStore.loadImage(currentUri)) == null || image.getWidth() == -1) {
          throw new CodedException(CodedException.FILE_ERROR);
        }
      } catch (Exception e) {
        // show a placeholder instead
        try {
          image = FileStore.loadResourceImage("images/q-mark.png");
        } catch (IOException e1) {
          // continue without an image
        }
      }
      final ImageHolder ih = new ImageHolder(image);
      ih.enabled = true;

      page = buildScreen("view", null, null, localTarget("dl-success"), Settings.getLanguageString(73), localTarget("dl-success"), null, null, null, null);

      page.content = ih;
      page.setTitle(Settings.getLanguageString(80));
      // Image and video pages are locked; the audio page is not.
      page.locked = true;
    } else if (type == 0 || type == 4) {
      page = buildScreen("view", null, null, localTarget("dl-success"), Settings.getLanguageString(77), localTarget("dl-success"), null, null, null, null);

      final ItemList list = new DefaultItemList();

      if (type == 0) {
        final BlockResource bif = new BlockResource(currentUri);
        bif.setLoop(true);
        // Audio and video players loop and release their resource when finished.
        bif.releaseOnEnd = true;
        list.add(bif);

        String name = Settings.getLanguageString(92);
        page.setTitle(name);

        int p = currentUri.lastIndexOf('/');
        if (p != -1) {
          name = currentUri.substring(p + 1);
        }
        list.add(new TextValue(name));
        page.locked = false;
      } else {
        VideoPlayer vidi = new VideoPlayer(currentUri);
        vidi.releaseOnEnd = true;
        vidi.setLoop(true);
        vidi.enabled = true;
        list.add(vidi);
        page.locked = true;
      }

      page.content = list;
      page.hidden = false;
    }

    // Runs for every type, including those where no page is built and null is returned.
    if (dlSuccessScreen != null) {
      // clears the info box remains
      dlSuccessScreen.setSingleContent(null);
    }

    return page;
  }

  /**
   * The information screen for downloaded ZIP archives.
   */
  private Page infoZipScreen;

  /**
   * Returns an information screen related to the last downloaded ZIP archive.
   *
   * @return the screen
   */

  public final Page getInfoZipScreen() {
    if (infoZipScreen == null) {
      infoZipScreen = new Page("info-dl", Settings.getLanguageString(85), navigator);
      infoZipScreen.sceneId = 320;
      infoZipScreen.hidden = true;

      infoZipScreen.addItem(new MenuItem((byte) 2, Settings.getLanguageString(73), localTarget("dl-success")));
      infoZipScreen.customCommand = new MenuItem((byte) 3, null, localTarget("dl-success"));
    }

    String[] data = new String[1];
    data[0] = Settings.getLanguageString(123);

    infoZipScreen.setContent(data);
    dlSuccessScreen.setSingleContent(null);
    return infoZipScreen;
  }

  /**
   * Returns the navigator shared by all screens.
   *
   * @return the navigator
   */

  public static final SkinProperties getNavigator() {
    return navigator;
  }

  /**
   * Returns the base URL of the internal pages.
   *
   * @return the base URL
   */

  public static final String getBaseUrl() {
    return "http://max";
  }

  /**
   * Builds the credits screen.
   *
   * @return the credits screen
   */
  public final Page getCreditsScreen() {
    Page page = new Page("", "", navigator);
    page.sceneId = 340;

    final ItemList list = new SkinDefaults();
    list.add(new TextValue("MAX Creators: Jane Sample and John Example."));
    try {
      final Image image = FileStore.loadResourceImage("images/kl.png");
      list.add(new ImageHolder(image));
    } catch (IOException e) {
      // continue without the image
    }
    list.add(new TextValue("Dedicated to Alice, Bob, Carol, Dave, Erin and Frank."));

    page.content = list;
    page.hidden = true;
    page.addItem(new MenuItem((byte) 2, Settings.getLanguageString(60), localTarget("home")));
    return page;
  }

  /**
   * Indicates whether the give Page is part of the generic (dynamical) Page elements or not.
   *
   * @param page the page to be examined
   * @return true if its part of the generic Page group
   */
  public static final boolean isGenericScreen(Page page) {
    // Requires getInstance to have been called first; otherwise instance is null.
    return (page == instance.genericScreen);
  }

  /**
   * Adds a link to the page.
   *
   * @param page the target page
   * @param label the link text
   * @param pathRoot the target of the link
   * @param htmlSuccess the target upon success
   * @param htmlProgress the target when running the task
   * @param htmlCancellation the target on abort
   * @param triggerAction the action which should be triggered
   * @param triggerGate the command of the action
   * @param triggerParamKey the name of the parameter
   * @param triggerParamVal the value of the parameter
   */
  private void addLinkItem(Page page, String label, StringPair pathRoot, String htmlSuccess, String htmlProgress, String htmlCancellation, String triggerAction, String triggerGate, String triggerParamKey, String triggerParamVal) {
    MenuItem cmd = new MenuItem((byte) 2, label, pathRoot);
    page.addItem(cmd);

    // The action is attached only with both action and gate; "auth" is always set, the other
    // values only when non-null.
    if (triggerAction != null && triggerGate != null) {
      ActionLink al = new ActionLink(triggerAction, triggerGate);
      al.putValue("auth", maxUri("auth"));

      if (htmlProgress != null) {
        al.putValue("progress", htmlProgress);
      }

      if (htmlSuccess != null) {
        al.putValue("success", htmlSuccess);
      }

      if (htmlCancellation != null) {
        al.putValue("cancellation", htmlCancellation);
      }

      if (triggerParamKey != null && triggerParamVal != null) {
        al.putParam(triggerParamKey, triggerParamVal);
      }
      cmd.addAction(al);
    }
  }

}
