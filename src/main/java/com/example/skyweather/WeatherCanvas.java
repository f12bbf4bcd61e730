/*
 * Shows the weather for one city on a full-screen canvas with two tabs, today and a 3-day
 * forecast. Content is drawn over a gradient sky and scrolled by keys or pointer drags above a
 * fixed dock. refresh starts a background thread whose run loads the forecast and icons through
 * WeatherClient and then repaints. The loading flag allows only one load at a time. Commands and
 * number keys hand search and the city list to WeatherMIDlet and save the city through CityStore.
 * paint records the content height in contentBottom, and scroll limits and the scroll bar depend
 * on it, so they only catch up after a paint.
 */
package com.example.skyweather;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WeatherCanvas extends Canvas implements CommandListener, Runnable {
    private static final int SKY_1 = 0x74c7ff, SKY_2 = 0x3498f3, SKY_3 = 0x1265c7;
    private static final int WHITE = 0xffffff, GLASS = 0xeaf7ff, GLASS_2 = 0xd8eeff;
    private static final int SHADOW = 0x0f5da8, TEXT_DARK = 0x10345a, TEXT_BLUE = 0x006ce0, TEXT_SOFT = 0x6085a8;
    private static final int LINE = 0xbee2ff;

    private WeatherMIDlet midlet;
    private CityStore store;
    private WeatherClient client;

    private Command cmdRefresh = new Command("Refresh", Command.SCREEN, 1);
    private Command cmdSearch = new Command("Search", Command.SCREEN, 2);
    private Command cmdSave = new Command("Save", Command.SCREEN, 3);
    private Command cmdCities = new Command("Cities", Command.SCREEN, 4);
    private Command cmdExit = new Command("Exit", Command.EXIT, 5);

    private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private Font tempFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font boldSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The default is replaced by the first stored city, by setCity, or by the name the server
     * reports.
     */
    private String city = "London";
    private String status = "Loading";
    /**
     * A failed load keeps the previous data, so stale values stay on screen under an "Offline"
     * status.
     */
    private WeatherData data;
    private Image nowIcon;
    private Image[] dayIcons;
    /**
     * This is set by refresh and cleared by run on the worker thread.
     */
    private boolean loading;

    /**
     * 0 shows the today view and 1 shows the forecast.
     */
    private int tab;
    /**
     * This is a pixel offset into the content, kept within 0..maxScroll by clampScroll.
     */
    private int scrollY;
    /**
     * This is the bottom y of the content from the last paint; it is 0 before the first paint, so
     * maxScroll is 0 until then.
     */
    private int contentBottom;
    /**
     * Pointer position and scroll offset are saved at press time, so each drag measures from that
     * anchor.
     */
    private int dragStartY;
    private int dragStartScroll;

    public WeatherCanvas(WeatherMIDlet midlet, CityStore store) {
        this.midlet = midlet;
        this.store = store;
        this.client = new WeatherClient();
        String[] cities = this.store.getCities();
        // getCities always returns at least one name, so the first stored city becomes the
        // starting city.
        if (cities.length > 0) city = cities[0];
        addCommand(cmdRefresh);
        addCommand(cmdSearch);
        addCommand(cmdSave);
        addCommand(cmdCities);
        addCommand(cmdExit);
        setCommandListener(this);
        // The first load starts at construction, before the canvas is shown.
        refresh();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) midlet.exit();
        else if (c == cmdRefresh) refresh();
        else if (c == cmdSearch) midlet.showSearch(city);
        else if (c == cmdSave) { store.addCity(city); midlet.showInfo("Saved", city); }
        else if (c == cmdCities) midlet.showCities();
    }

    public void setCity(String name) {
        String value = StringUtil.clean(name);
        // A blank name falls back to London.
        if (value.length() == 0) value = "London";
        city = value;
        scrollY = 0;
        refresh();
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Game actions and the numeric keypad map to the same moves; each scroll step is 28 px.
        if (action == UP || keyCode == '2') scrollBy(-28);
        else if (action == DOWN || keyCode == '8') scrollBy(28);
        else if (action == LEFT || keyCode == '4') { tab = 0; scrollY = 0; repaint(); }
        else if (action == RIGHT || keyCode == '6' || action == FIRE) { tab = 1; scrollY = 0; repaint(); }
        else if (keyCode == '1') midlet.showSearch(city);
        else if (keyCode == '3') midlet.showCities();
        else if (keyCode == '7') { store.addCity(city); midlet.showInfo("Saved", city); }
        else if (keyCode == '0') refresh();
    }

    protected void pointerPressed(int x, int y) {
        dragStartY = y;
        dragStartScroll = scrollY;
    }

    protected void pointerDragged(int x, int y) {
        // Dragging up scrolls down: a press at y=200 with scroll 40, dragged to y=150, gives
        // 40+50=90 before clamping.
        scrollY = dragStartScroll + (dragStartY - y);
        clampScroll();
        repaint();
    }

    private void scrollBy(int amount) {
        scrollY += amount;
        clampScroll();
        repaint();
    }

    private int viewTop() { return 0; }
    /**
     * 38 px is reserved at the bottom for the 34 px dock.
     */
    private int viewBottom() { return getHeight() - 38; }
    /**
     * The view is never treated as shorter than 30 px, even on tiny screens.
     */
    private int viewHeight() { int h = viewBottom() - viewTop(); return h < 30 ? 30 : h; }
    /**
     * With contentBottom 500 and a 320 px screen, the view is 282 and the maximum scroll is 218.
     */
    private int maxScroll() { int m = contentBottom - viewHeight(); return m < 0 ? 0 : m; }

    private void clampScroll() {
        int max = maxScroll();
        if (scrollY < 0) scrollY = 0;
        if (scrollY > max) scrollY = max;
    }

    private void refresh() {
        // While a load is running, a further call is dropped rather than queued; run() loads
        // again when setCity has chosen another city meanwhile.
        if (loading) return;
        loading = true;
        status = "Loading";
        // Old icons are cleared so they don't show beside new data; the data itself stays until
        // replaced.
        nowIcon = null;
        dayIcons = null;
        repaint();
        new Thread(this).start();
    }

    public void run() {
        // This snapshot is compared with city by reference later, so any setCity during the load
        // counts as a change.
        String requested = city;
        try {
            data = client.loadForecast(requested);
            // The city name reported by the server replaces the typed name, unless another city
            // was chosen meanwhile.
            if (city == requested && data.city != null && data.city.length() > 0) city = requested = data.city;
            // Icons are requested at 42 px for the current weather and 22 px per day; an exception
            // from any call in this block ends in the catch with status "Offline".
            nowIcon = client.loadIcon(data.iconUrl, 42, 42);
            int count = data.days == null ? 0 : data.days.length;
            // dayIcons is sized to the days array, which is what the index check in drawForecast
            // relies on.
            dayIcons = new Image[count];
            for (int i = 0; i < count; i++) dayIcons[i] = client.loadIcon(data.days[i].iconUrl, 22, 22);
            status = "Updated";
        } catch (Exception e) {
            status = "Offline";
            // Sample data for the current city is used only when nothing was ever loaded.
            if (data == null) data = WeatherData.sample(city);
        }
        clampScroll();
        // loading is cleared before the check below, so the follow-up refresh isn't dropped; a
        // city chosen during the load gets one more load.
        loading = false;
        if (city != requested) refresh();
        repaint();
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        drawSky(g, w, h);
        // The clip is saved so the scroll bar and dock can draw over the full screen after the
        // content.
        int oldX = g.getClipX(), oldY = g.getClipY(), oldW = g.getClipWidth(), oldH = g.getClipHeight();
        g.setClip(0, viewTop(), w, viewHeight());
        // Translating lets drawHome and drawForecast lay out from y=0 while the view shows the
        // scrolled part.
        g.translate(0, -scrollY);
        // Each draw method returns the y below its last card, which becomes the content height.
        if (tab == 0) contentBottom = drawHome(g, w, h);
        else contentBottom = drawForecast(g, w, h);
        // The translation is undone before the clip is restored, so later drawing uses screen
        // coordinates.
        g.translate(0, scrollY);
        g.setClip(oldX, oldY, oldW, oldH);
        // Clamping again here catches a shorter content height, for example after switching to a
        // shorter tab.
        clampScroll();
        drawScrollBar(g, w, h);
        drawDock(g, w, h);
    }

    // Two-stage vertical gradient: SKY_1 -> SKY_2 in the top half, SKY_2 -> SKY_3 below.
    private void drawSky(Graphics g, int w, int h) {
        // k runs 0,2,…,22 in each half over 24, so each half stops at 22/24 of its end colour;
        // band 6 (k=12) is midway from SKY_1 to SKY_2.
        int bands = 24;
        for (int i = 0; i < bands; i++) {
            int c1, c2, k;
            if (i < bands / 2) {
                c1 = SKY_1; c2 = SKY_2; k = i * 2;
            } else {
                c1 = SKY_2; c2 = SKY_3; k = (i - bands / 2) * 2;
            }
            int r1 = (c1 >> 16) & 255, g1 = (c1 >> 8) & 255, b1 = c1 & 255;
            int r2 = (c2 >> 16) & 255, g2 = (c2 >> 8) & 255, b2 = c2 & 255;
            int r = r1 + (r2 - r1) * k / bands;
            int gg = g1 + (g2 - g1) * k / bands;
            int b = b1 + (b2 - b1) * k / bands;
            g.setColor((r << 16) | (gg << 8) | b);
            // Each band is drawn 2 px taller to cover rounding gaps: on a 320 px screen, band 1
            // starts at 13 and is 15 px tall.
            g.fillRect(0, (i * h) / bands, w, (h / bands) + 2);
        }
    }

    private int drawHome(Graphics g, int w, int h) {
        int y = 12;
        g.setFont(smallFont);
        g.setColor(WHITE);
        g.drawString("1 Search", 14, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("3 Cities", w - 66, y, Graphics.TOP | Graphics.LEFT);
        y += 26;

        g.setColor(WHITE);
        g.setFont(titleFont);
        center(g, city, 0, y, w, titleFont);
        y += 22;

        // Before the first load finishes there is no data, so the status text is shown large
        // instead.
        if (data == null) {
            g.setFont(tempFont);
            center(g, status, 0, y + 22, w, tempFont);
            // The returned height is fixed, to give the status text room.
            return y + 120;
        }

        g.setFont(tempFont);
        center(g, data.tempC + " C", 0, y, w, tempFont);
        y += 30;
        g.setFont(bodyFont);
        center(g, clip(data.condition, 22), 0, y, w, bodyFont);
        y += 22;
        iconHero(g, nowIcon, w / 2 - 30, y, 60, 50);
        y += 66;

        glassCard(g, 14, y, w - 28, 74);
        labelWhiteCard(g, "Today", 28, y + 12);
        valueWhiteCard(g, "Feels " + data.feelsC + " C", 28, y + 32);
        smallBlue(g, status, w - 76, y + 13);
        y += 88;

        // Two columns with 14 px margins and a 12 px gap: at w=240 each is 100 px and the second
        // starts at x=126.
        int col = (w - 40) / 2;
        metricCard(g, 14, y, col, "Wind", data.windKph + " kph");
        metricCard(g, 26 + col, y, col, "Humidity", data.humidity + "%");
        y += 72;
        metricCard(g, 14, y, col, "UV Index", data.uv);
        metricCard(g, 26 + col, y, col, "Air", "EPA " + data.airIndex);
        y += 82;

        glassCard(g, 14, y, w - 28, 60);
        labelWhiteCard(g, "Tip", 28, y + 12);
        valueWhiteCard(g, "Press 6 for forecast", 28, y + 33);
        y += 74;
        return y;
    }

    private int drawForecast(Graphics g, int w, int h) {
        int y = 12;
        g.setFont(smallFont);
        g.setColor(WHITE);
        g.drawString("4 Today", 14, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("7 Save", w - 58, y, Graphics.TOP | Graphics.LEFT);
        y += 28;

        g.setColor(WHITE);
        g.setFont(titleFont);
        center(g, "3-Day Forecast", 0, y, w, titleFont);
        y += 34;

        glassCard(g, 14, y, w - 28, 56);
        labelWhiteCard(g, "City", 28, y + 10);
        valueWhiteCard(g, city, 28, y + 31);
        y += 70;

        // A load without forecast days gets a single "No data" card in place of the list.
        if (data == null || data.days == null || data.days.length == 0) {
            glassCard(g, 14, y, w - 28, 72);
            labelWhiteCard(g, "Forecast", 28, y + 14);
            valueWhiteCard(g, "No data", 28, y + 38);
            return y + 86;
        }

        int max = data.days.length;
        // At most three days are shown.
        if (max > 3) max = 3;
        for (int i = 0; i < max; i++) {
            ForecastDay d = data.days[i];
            glassCard(g, 14, y, w - 28, 68);
            // dayIcons may be null after refresh cleared it, or shorter than days, so the
            // placeholder is drawn then.
            iconTiny(g, dayIcons != null && i < dayIcons.length ? dayIcons[i] : null, 28, y + 20, 28, 28);
            g.setFont(boldSmall);
            g.setColor(TEXT_DARK);
            g.drawString(d.shortDate, 68, y + 13, Graphics.TOP | Graphics.LEFT);
            g.setFont(smallFont);
            g.setColor(TEXT_SOFT);
            g.drawString(clip(d.condition, 17), 68, y + 36, Graphics.TOP | Graphics.LEFT);
            g.setFont(boldSmall);
            g.setColor(TEXT_BLUE);
            g.drawString(d.maxC + "/" + d.minC, w - 76, y + 18, Graphics.TOP | Graphics.LEFT);
            g.setFont(smallFont);
            g.drawString("C", w - 36, y + 37, Graphics.TOP | Graphics.LEFT);
            y += 82;
        }

        glassCard(g, 14, y, w - 28, 58);
        labelWhiteCard(g, "Saved City", 28, y + 10);
        valueWhiteCard(g, "7 Save  3 Open list", 28, y + 31);
        y += 72;
        return y;
    }

    private void glassCard(Graphics g, int x, int y, int w, int h) {
        // The layers are drawn shadow, tint, white face, then outline; each covers the previous,
        // so the order matters.
        g.setColor(SHADOW); g.fillRoundRect(x + 2, y + 3, w, h, 20, 20);
        g.setColor(GLASS_2); g.fillRoundRect(x + 1, y + 1, w, h, 20, 20);
        g.setColor(WHITE); g.fillRoundRect(x, y, w, h, 20, 20);
        g.setColor(LINE); g.drawRoundRect(x, y, w, h, 20, 20);
    }

    private void metricCard(Graphics g, int x, int y, int w, String label, String value) {
        glassCard(g, x, y, w, 58);
        labelWhiteCard(g, label, x + 12, y + 10);
        valueWhiteCard(g, clip(value, 13), x + 12, y + 32);
    }

    private void iconHero(Graphics g, Image img, int x, int y, int w, int h) {
        g.setColor(0xddf3ff);
        g.fillRoundRect(x, y, w, h, 22, 22);
        g.setColor(WHITE);
        g.drawRoundRect(x, y, w, h, 22, 22);
        if (img != null) g.drawImage(img, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
        else { g.setColor(0xffd45f); g.fillArc(x + w / 2 - 14, y + h / 2 - 14, 28, 28, 0, 360); }
    }

    private void iconTiny(Graphics g, Image img, int x, int y, int w, int h) {
        g.setColor(0xeef8ff);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(LINE);
        g.drawRoundRect(x, y, w, h, 10, 10);
        if (img != null) g.drawImage(img, x + w / 2, y + h / 2, Graphics.VCENTER | Graphics.HCENTER);
        else { g.setColor(0xffd45f); g.fillArc(x + w / 2 - 8, y + h / 2 - 8, 16, 16, 0, 360); }
    }

    private void labelWhiteCard(Graphics g, String s, int x, int y) {
        g.setFont(smallFont);
        g.setColor(TEXT_SOFT);
        g.drawString(clip(s, 24), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void valueWhiteCard(Graphics g, String s, int x, int y) {
        g.setFont(bodyFont);
        g.setColor(TEXT_DARK);
        g.drawString(clip(s, 24), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void smallBlue(Graphics g, String s, int x, int y) {
        g.setFont(smallFont);
        g.setColor(TEXT_BLUE);
        g.drawString(clip(s, 12), x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void center(Graphics g, String s, int x, int y, int w, Font f) {
        // Text wider than w gets a negative offset and is cut on both sides equally.
        g.drawString(s, x + (w - f.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawDock(Graphics g, int w, int h) {
        // The dock is drawn after the clip is restored, so it never scrolls and covers the bottom
        // 34 px.
        int y = h - 34;
        g.setColor(0xe8f6ff);
        g.fillRect(0, y, w, 34);
        g.setColor(WHITE);
        g.fillRoundRect(10, y + 5, w - 20, 24, 14, 14);
        g.setFont(smallFont);
        if (tab == 0) {
            // The active tab's label is drawn in blue and the other in the soft colour.
            g.setColor(TEXT_BLUE); center(g, "Today", 10, y + 12, (w - 20) / 2, smallFont);
            g.setColor(TEXT_SOFT); center(g, "Forecast", 10 + (w - 20) / 2, y + 12, (w - 20) / 2, smallFont);
        } else {
            g.setColor(TEXT_SOFT); center(g, "Today", 10, y + 12, (w - 20) / 2, smallFont);
            g.setColor(TEXT_BLUE); center(g, "Forecast", 10 + (w - 20) / 2, y + 12, (w - 20) / 2, smallFont);
        }
    }

    private void drawScrollBar(Graphics g, int w, int h) {
        int max = maxScroll();
        // No bar is drawn when the content fits; max > 0 also ensures contentBottom isn't zero
        // below.
        if (max <= 0) return;
        // The track starts 28 px from the top and ends 46 px above the bottom, so it clears the
        // dock.
        int trackTop = 28, trackH = h - 74;
        if (trackH < 40) return;
        // The bar length is proportional to the visible share: a 320 px screen with content 500
        // gives 246*282/500 = 138.
        int barH = (trackH * viewHeight()) / contentBottom;
        if (barH < 18) barH = 18;
        if (barH > trackH) barH = trackH;
        // The bar position follows scroll progress: scroll 109 of 218 with a 138 px bar gives 28 +
        // 108*109/218 = 82.
        int barY = trackTop + ((trackH - barH) * scrollY) / max;
        g.setColor(0xcbeaff);
        g.fillRoundRect(w - 7, trackTop, 3, trackH, 2, 2);
        g.setColor(WHITE);
        g.fillRoundRect(w - 8, barY, 5, barH, 3, 3);
    }

    private String clip(String s, int n) {
        if (s == null) return "";
        String x = StringUtil.clean(s);
        // Text is cleaned first, then cut with "...": clip("Partly cloudy with showers", 17) gives
        // "Partly cloudy ...", and limits under 4 simply truncate.
        if (x.length() <= n) return x;
        if (n < 4) return x.substring(0, n);
        return x.substring(0, n - 3) + "...";
    }
}
