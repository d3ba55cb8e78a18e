/*
 * Sends one request to the game server and tracks it for the screen, with requestType choosing
 * both the endpoint path and the loading text. The caller makes the request, calls connect to open
 * the connection and start the parameter table, adds more values through putParam, then runs run
 * on a thread. run starts an HttpExchange worker, waits for it for a limited time, reads its
 * return code and sets state. While state is below 3, paint, update and handleKey go to the
 * loading menu, and from 3 on they go to an error menu built by showError. getResponse gives the
 * data only after a run ends with success.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerRequest implements Runnable {
  public HttpConnection connection = null;

  public static String baseUrl = null;

  public HttpExchange worker;
  private Thread workerThread;
  public boolean finished;

  public DataOutputStream outStream = null;
  public DataInputStream inStream = null;

  private Hashtable requestParams;
  /**
   * state: 1 created, 2 running, 0 success, 4 exception, 5 no reply in time, 6 connect failure, 7
   * empty reply, 8 server error code, 9 cancelled by a key press.
   */
  public int state, requestType, returnCode;

  public MenuList errorMenu;
  private MenuList loadingMenu;

  public static Sprite backgroundImage;

  /**
   * Indexed by requestType, matching loadingTextIds entry for entry (19 each).
   */
  private String[] endpoints =
      { "reg/newAccount", "account/login",
       "account/validateAccountWithPhoneNumber", "avatar/getAvatar",
       "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe",
       "cafe/getCafeAvatars", "avatar/updateAvatar", "stats/reportStats",
       "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate",
       "cafe/getTrophyNames", "stats/getLeaderBoardList",
       "stats/getLeaderBoard", "account/login", "account/isAccountValidated",
       "avatar/getAvatar", };

  private int loadingTextIds[] =
      { 391, 392, 393,
       394, 398, 395,
       396, 396,
       395, 395,
       397, 398, 396,
       394, 399, 399,
       393, 393, 394 };

  /**
   * Static, so it remembers the type of the previous request across instances.
   */
  private static int lastRequestType = -1;

  public ServerRequest(int requestType) {
    this.requestType = requestType;
    connection = null;
    outStream = new DataOutputStream(outStream);
    inStream = new DataInputStream(inStream);
    returnCode = -1;
    finished = false;
    state = 1;

    String serverUrl;

    // baseUrl is static and built only once, from setting 13, unless it is null or empty.
    if ((baseUrl == null || baseUrl.equals("")) &&
        (serverUrl = Resources.getSetting(13)) != null) {
      // The cookie key is the part of the server address after its second-to-last dot,
      // upper-cased, so a setting ending in sub.domain.tld:port/ gives DOMAIN.TLD once the port is
      // cut off below.
      HttpExchange.cookieKey =
          serverUrl.substring(serverUrl.lastIndexOf('.',
              (serverUrl.lastIndexOf('.')) - 1) + 1).toUpperCase();

      if (HttpExchange.cookieKey.indexOf(':') > -1)
        HttpExchange.cookieKey = HttpExchange.cookieKey.substring(0,
            HttpExchange.cookieKey.indexOf(':'));

      baseUrl = serverUrl + "services/adapter/" + "1011" + "/";
    }
  }

  /**
   * Returns 0 once the connection is open and the loading menu is shown; on failure it builds the
   * error menu, sets state 6 and returns -1.
   */
  public final int connect() {
    Hashtable headers = new Hashtable();

    try {
      connection =
          (HttpConnection) Connector.open(baseUrl + endpoints[requestType]);
      worker = new HttpExchange(connection, outStream, inStream);
      headers.put("cid", new Integer(HttpExchange.versionMajor));
      headers.put("did", new Integer(HttpExchange.versionMinor));
      headers.put("aid", new Integer(HttpExchange.adapterId));
      headers.put("ver", BaseCanvas.getMidlet().getAppProperty("MIDlet-Version"));
      requestParams = headers;

      String loadingString = Resources.getText(loadingTextIds[requestType]);
      // A request 13 that comes right after a request 0 keeps showing request 0's loading text.
      if (requestType == 13 && lastRequestType == 0)
        loadingString = Resources.getText(loadingTextIds[lastRequestType]);
      showLoading(null, loadingString);
      lastRequestType = requestType;
      return 0;
    } catch (SecurityException se) {
      showError(323, Resources.getText(324));
      state = 6;
    } catch (ConnectionNotFoundException cnfe) {
      markError();
      state = 6;
      showError(323, Resources.getText(326));
    } catch (Exception e) {
      markError();
      state = 6;
      showError(323, Resources.getText(326));
    }

    return -1;
  }

  public final void putParam(String key, Object value) {
    // Needs a connect that succeeded first, since that is what creates requestParams.
    requestParams.put(key, value);
  }

  public final Hashtable getResponse() {
    // Returns data only once run has finished with success; a failure or a running request gives
    // null.
    if (state != 0 || !finished)
      return null;

    return worker.getResponseData();
  }

  /**
   * The worker does the exchange on its own thread while this method waits for it and turns its
   * status into this request's state.
   */
  public final synchronized void run() {
    try {
      state = 2;
      DCCafeKakuro.roundStarted = false;

      if (requestParams != null)
        worker.setRequestData(requestParams);

      workerThread = new Thread(worker);
      workerThread.start();
      Hashtable ht;

      // Waits in 50 ms steps until the worker leaves status 0, and then starts the timeout.
      while (worker.status == 0)
        Thread.sleep(50L);

      // wait up to 25 seconds for the response
      for (int i = 0; i < 25; i++) {
        Thread.sleep(1000L);

        if (DCCafeKakuro.keyPressed) {
          state = 9;
          worker.abort();
          showError(323, Resources.getText(123));
          DCCafeKakuro.keyPressed = false;
          if (requestType == 8)
            DCCafeKakuro.busy = true;
          break;
        }

        if ((worker.status == 2) || (worker.status == 3)) {
          break;
        }
      }

      // Any ending other than worker status 2, including status 3 and a timeout, counts as a
      // failure unless the user already cancelled.
      if ((worker.status != 2) && state != 9) {
        markError();
        state = 5;
        worker.abort();

        showError(323, Resources.getText(326));
      } else {
        if (state != 9) {
          ht = worker.getResponseData();

          if (ht.size() <= 0) {
            markError();
            state = 7;

            showError(323, Resources.getText(326));
            worker = null;
          } else {
            if (ht.containsKey("retc")) {
              returnCode = ((Integer) ht.get("retc")).intValue();

              // A nonzero retc from the server is an error; its text comes from msg, or is empty
              // when msg is absent.
              if (returnCode != 0) {
                state = 8;
                DCCafeKakuro.busy = true;

                String errorMessage = "";

                if (ht.containsKey("msg"))
                  errorMessage += (String) ht.get("msg");

                showError(323, errorMessage);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      markError();
      state = 4;
      showError(323, Resources.getText(326));
    }

    // Only a run that met no failure still has state 2 here, and it becomes success.
    if (state == 2) {
      state = 0;

      if (DCCafeKakuro.loginMode == 0)
        DCCafeKakuro.loginMode = 2;
    }

    // Set last in every case, so getResponse and callers can see the request is done.
    finished = true;
  }

  public final void showError(int titleId, String text) {
    errorMenu = null;
    errorMenu = new MenuList();
    errorMenu.setup(2, 2, 0);

    if (titleId != -1)
      errorMenu.setTitle(Resources.getText(titleId), (Image) null, 1);
    errorMenu.setItem(0, 1, text, (Image[]) null, 0);
    errorMenu.layout(ClipSet.screenWidth, ClipSet.screenHeight);
    errorMenu.setCommand(1, 0);
    errorMenu.setFont(ClipSet.menuFont);
    errorMenu.show();
  }

  public static void setBackground(Sprite backgroundImage) {
    ServerRequest.backgroundImage = backgroundImage;
  }

  private void showLoading(String title, String text) {
    loadingMenu = null;
    loadingMenu = new MenuList();
    loadingMenu.setup(2, 2, 3);

    if (title != null && title != "")
      loadingMenu.setTitle(title, (Image) null, 1);

    loadingMenu.setBackground(0, ClipSet.background);
    if (backgroundImage != null)
      loadingMenu.setSpriteItem(0, 1, null, backgroundImage, 0);

    loadingMenu.setItem(1, 1, text, (Image[]) null, 0);
    loadingMenu.layout(Resources.getWidth(), Resources.getHeight());
    loadingMenu.setCommand(11, 1);
    loadingMenu.show();
  }

  public final void paint(Graphics g) {
    if (state < 3) {
      loadingMenu.paint(g, 0, 0);
    } else {
      // The error box is centred in ClipSet's screen area, with a border drawn around it.
      int x = (Resources.getWidth() - ClipSet.screenWidth) / 2, y = (Resources.getHeight() - ClipSet.screenHeight) / 2;

      GameBase.drawFrame(g, x, y, ClipSet.screenWidth, ClipSet.screenHeight, 0);

      MenuList.fillGradient(g, x, y, errorMenu.width, errorMenu.height, 0x9ea876, 0xc0c233, 4);
      errorMenu.paint(g, x, y);
    }
  }

  public final void update(int elapsedMillis) {
    if (state < 3)
      loadingMenu.update(elapsedMillis);
    else {
      errorMenu.update(elapsedMillis);
    }
  }

  public final void handleKey(int key, int type) {
    if (state < 3)
      loadingMenu.handleKey(key, type);
    else {
      errorMenu.handleKey(key, type);
    }
  }

  public final void setStatus(int status, int returnCode) {
    this.state = status;
    this.returnCode = returnCode;
  }

  /**
   * Records a failure: in login mode 0 it changes the mode to 1, otherwise it sets the busy flag.
   */
  public static void markError() {
    if (DCCafeKakuro.loginMode == 0) {
      DCCafeKakuro.loginMode = 1;
    } else
      DCCafeKakuro.busy = true;
  }
}
