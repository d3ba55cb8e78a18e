/*
 * Drives an SMS-sending flow as a static state machine polled through runStep, which returns 0
 * while the flow is running, RESULT_SUCCESS once a sent message is acknowledged and RESULT_CANCEL
 * otherwise. Menu, sending, result and error screens are MenuList objects indexed by state, while
 * phone entry uses a native Form whose commands reach commandAction and move the state on. paint
 * and handleKey forward to whichever MenuList is current. Callers set the message text, and
 * optionally the title, before the flow starts; reset clears everything when it ends.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements CommandListener, Runnable {
    static final int RESULT_SUCCESS = 1;
    static final int RESULT_CANCEL = 2;
    /**
     * State values double as indices into screens, so they must stay within 0 to 5; STATE_CANCELED
     * is negative and is handled before screens is indexed.
     */
    private static final int STATE_MENU = 0;
    private static final int STATE_INPUT = 1;
    private static final int STATE_OK = 2;
    private static final int STATE_SENT = 3;
    private static final int STATE_ERROR_SENDING = 4;
    private static final int STATE_INVALID_NUMBER = 5;
    private static final int STATE_CANCELED = -1;
    private static int state = STATE_MENU;
    private static MenuList[] screens;
    private static MenuList currentScreen;
    private static MessageConnection connection;
    private static Form form;
    private static TextField phoneField;
    private static Command okCommand;
    private static Command cancelCommand;
    private static String phoneNumber;
    private static String messageText;
    private static String menuTitle;
    private static SmsSender instance;

    public static void setMenuTitle(String title) {
        menuTitle = title;
    }

    public static void setMessageText(String text) {
        messageText = text;
    }

    /**
     * Each call either acts on the screen already shown for the current state or, when the state
     * has changed, shows that state's screen and returns 0. Example after OK is pressed: one call
     * shows the sending screen, the next call finds it current and sends the message, and later
     * calls show and wait on the sent or error screen.
     */
    public static int runStep(int elapsedTime) {
        BaseCanvas.keepAlive();
        int result;
        if (state == STATE_CANCELED) {
            result = RESULT_CANCEL;
            reset();
            return result;
        } else {
            if (screens == null) initScreens();
            if (currentScreen != null && currentScreen == screens[state]) {
                result = 0;
                if (state == STATE_OK) {
                    try {
                        phoneNumber = phoneField.getString();
                        // An empty or missing number goes to the invalid-number screen, whose
                        // confirmation returns to input.
                        if (phoneNumber != null && !phoneNumber.equals("")) {
                            Resources.showProgress();

                            connection = (MessageConnection) Connector.open("sms://" + phoneNumber);

                            TextMessage textMessage = (TextMessage) connection.newMessage("text");

                            textMessage.setAddress("sms://" + phoneNumber);
                            textMessage.setPayloadText(messageText);

                            connection.send(textMessage);
                            state = STATE_SENT;
                        } else {
                            state = STATE_INVALID_NUMBER;
                        }
                    } catch (Exception error) {
                        state = STATE_ERROR_SENDING;
                    } finally {
                        // close is attempted even when no connection was opened; the resulting
                        // exception is ignored.
                        try {
                            connection.close();
                            connection = null;
                        } catch (Exception ignore) {
                        }
                    }
                } else {
                    int[] actionResult;
                    // update returns null until the user acts on the screen; on the sent and error
                    // screens any action ends the flow.
                    if ((actionResult = currentScreen.update(elapsedTime)) != null) {
                        if (state == STATE_MENU) {
                            // On the menu screen, action code 5 is the soft key set as
                            // rightCommand in initScreens and means cancel.
                            if (actionResult[1] == 5) {
                                result = RESULT_CANCEL;
                            } else {
                                state = STATE_INPUT;
                            }
                        }

                        if (state == STATE_SENT) {
                            result = RESULT_SUCCESS;
                        }

                        if (state == STATE_ERROR_SENDING) {
                            result = RESULT_CANCEL;
                        }

                        if (state == STATE_INVALID_NUMBER) {
                            state = STATE_INPUT;
                        }
                    }
                }

                // A non-zero result ends the flow, so the statics are cleared before it is
                // returned.
                if (result != 0) {
                    reset();
                }

                return result;
            } else {
                if (state == STATE_INPUT) {
                    if (currentScreen != null) {
                        // Nulling currentScreen marks the Form as shown, so later calls in
                        // STATE_INPUT skip rebuilding it; it is built again when the
                        // invalid-number screen returns to input.
                        currentScreen = null;

                        // The canvas is made inactive while the native Form holds the display;
                        // commandAction makes it active again.
                        Resources.releaseCache();
                        Resources.setCanvasActive(false);

                        phoneField = new TextField(Resources.getText(99), "", 15, TextField.PHONENUMBER);

                        form = new Form(Resources.getText(100));
                        form.append(phoneField);
                        form.append(messageText);

                        okCommand = new Command(Resources.getText(89), Command.SCREEN, 0);
                        form.addCommand(okCommand);

                        cancelCommand = new Command(Resources.getText(81), Command.BACK, 0);
                        form.addCommand(cancelCommand);

                        // Form needs a listener object, so one instance is created; all state it
                        // touches is static.
                        if (instance == null) {
                            instance = new SmsSender();
                        }

                        form.setCommandListener(instance);
                        BaseCanvas.showDisplayable(form);
                    }
                } else {
                    currentScreen = screens[state];
                    currentScreen.show();
                }

                return 0;
            }
        }
    }

    /**
     * Builds one single-item MenuList per state 0 to 5, each headed by text 100 and carrying a
     * state-specific line, with a null title falling back to text 98. Soft key 1 goes on the menu,
     * sent, error and invalid-number screens; only the menu also gets key 5.
     */
    private static void initScreens() {
        if (menuTitle == null) {
            menuTitle = Resources.getText(98);
        }

        int screenCount = 6;
        screens = new MenuList[screenCount];

        for (int screenIndex = 0; screenIndex < screenCount; screenIndex++) {
            String title = null;
            int leftCommand = -1;
            int rightCommand = -1;

            if (screenIndex == STATE_MENU) {
                title = menuTitle;
                leftCommand = 1;
                rightCommand = 5;
            }

            if (screenIndex == STATE_OK) {
                title = Resources.getText(101);
            }

            if (screenIndex == STATE_SENT) {
                title = Resources.getText(102);
                leftCommand = 1;
            }

            if (screenIndex == STATE_ERROR_SENDING) {
                title = Resources.getText(104);
                leftCommand = 1;
            }

            if (screenIndex == STATE_INVALID_NUMBER) {
                title = Resources.getText(103);
                leftCommand = 1;
            }

            screens[screenIndex] = BaseCanvas.getMidlet().createMenuList();
            screens[screenIndex].setup(1, 1, 0);
            screens[screenIndex].setTitle(Resources.getText(100), (Image) null, 1);
            screens[screenIndex].setItem(0, 1, title, (Image[]) null, 0);
            screens[screenIndex].layout(Resources.getWidth(), Resources.getHeight());

            if (leftCommand != -1) {
                screens[screenIndex].setCommand(leftCommand, 0);
            }

            if (rightCommand != -1) {
                screens[screenIndex].setCommand(rightCommand, 1);
            }
        }
    }

    /**
     * Draws nothing while the Form is up, since currentScreen is null then.
     */
    public static void paint(Graphics g) {
        if (currentScreen != null) {
            currentScreen.paint(g, 0, 0);
        }
    }

    public static void handleKey(int key, int type) {
        if (currentScreen != null) {
            currentScreen.handleKey(key, type);
        }
    }

    /**
     * Returns to the menu state and drops screens, form and commands so the next flow rebuilds
     * them; message text and title are cleared too and must be set again.
     */
    private static void reset() {
        Resources.releaseCache();
        state = STATE_MENU;
        screens = null;
        currentScreen = null;
        messageText = null;
        menuTitle = null;
        okCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    /**
     * Acts only while the number Form is up: OK moves on to sending, any other command cancels,
     * and runStep reports the outcome on its next call.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (state == STATE_INPUT) {
            if (command == okCommand) {
                state = STATE_OK;
            } else {
                state = STATE_CANCELED;
            }

            Resources.setCanvasActive(true);
        }
    }

    public final void run() {
    }
}
