/*
 * Shows a browsing page for one streaming platform, picked by the "platform" intent extra. The
 * page has a top bar and a hero tinted in the platform's accent color, an all/movie/tv tab bar,
 * and a paged grid of poster cards. Each page comes from the app's API through Api.get. reload()
 * resets the paging state and bumps a version counter so that answers to older requests are
 * dropped. Later pages load from the load-more button or the onNearBottom hook, and the busy flag
 * keeps at most one request in flight.
 */
package com.quabevan.app;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformActivity extends NativePage {
    /**
     * Each row holds a key, a display name, an icon class and a hex color. onCreate matches the
     * intent extra against column 0 and parses column 3 with the current color as the fallback.
     */
    private static final String[][] PLATFORMS = {
        {"netflix", "Netflix", "fa-solid fa-n", "#e50914"}, {"apple", "Apple TV+", "fa-brands fa-apple", "#f5f5f7"},
        {"disney", "Disney+", "fa-solid fa-d", "#57b9ff"}, {"prime", "Prime Video", "fa-brands fa-amazon", "#00a8e1"},
        {"hbo", "HBO Max", "fa-solid fa-h", "#9f7aea"}, {"mgm", "MGM+", "fa-solid fa-m", "#d8b35a"},
        {"paramount", "Paramount+", "fa-solid fa-p", "#4c8dff"}, {"hulu", "Hulu", "fa-solid fa-h", "#1ce783"},
        {"peacock", "Peacock", "fa-solid fa-feather-pointed", "#f7c948"}, {"starz", "STARZ", "fa-solid fa-star", "#ffffff"},
        {"osn", "OSN+", "fa-solid fa-circle-play", "#8b5cf6"}, {"shahid", "Shahid VIP", "fa-solid fa-play", "#00d6b4"}
    };
    /**
     * These defaults stay in place when the extra is missing or matches no row. The color field
     * equals the first row's hex with full alpha.
     */
    private String key = "netflix", name = "Netflix", icon = "fa-solid fa-n";
    private int color = 0xffe50914;
    /**
     * The current tab filter. It is sent as the type query parameter and compared against each
     * tab's tag.
     */
    private String type = "all";
    private LinearLayout grid, loadMore;
    private TextView count;
    private final List<TextView> tabs = new ArrayList<>();
    /**
     * version counts reloads so stale callbacks can be spotted. page is the last page received and
     * is 0 before any arrives. totalPages comes from the server. cards counts the cards added
     * since the last reload.
     */
    private int version, page, totalPages = 1, cards;
    private boolean busy;
    // Replaces the alpha channel of the given color.
    private static int mix(int color, float alpha) {
        // Alpha should lie in 0..1. For example, mix(0xffe50914, .30f) rounds 76.5 to 77 (0x4d)
        // and gives 0x4de50914.
        return (color & 0x00ffffff) | (Math.round(alpha * 255f) << 24);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String requested = getIntent().getStringExtra("platform");
        // An unknown or missing key leaves the defaults in place, so the page still renders with
        // the first platform's look.
        if (requested != null) for (String[] p : PLATFORMS) if (p[0].equals(requested)) {
            key = p[0]; name = p[1]; icon = p[2]; color = Ui.parseColor(p[3], color);
        }
        // The 76dp top padding keeps content clear of the 66dp top bar, which is laid over root at
        // Gravity.TOP instead of scrolling with content.
        content.setPadding(Ui.dp(this, 12), Ui.dp(this, 76), Ui.dp(this, 12), Ui.dp(this, 112));
        root.addView(topbar(), new FrameLayout.LayoutParams(-1, Ui.dp(this, 66), Gravity.TOP));

        FrameLayout hero = new FrameLayout(this);
        // The hero background stacks three layers: a faint white diagonal wash, an accent glow
        // near the top-right, and a wide flare centered below the bottom edge. Both glows fade to
        // the same color at zero alpha.
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0x12ffffff, 0x05ffffff});
        heroBg.setCornerRadius(Ui.dp(this, 22)); heroBg.setStroke(Math.max(1, Ui.dp(this, 1)), Ui.BORDER);
        GradientDrawable radial = new GradientDrawable(); radial.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        radial.setColors(new int[]{mix(color, .30f), mix(color, 0f)}); radial.setGradientCenter(.85f, .15f); radial.setGradientRadius(Ui.dp(this, 150)); radial.setCornerRadius(Ui.dp(this, 22));
        GradientDrawable flare = new GradientDrawable(); flare.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        flare.setColors(new int[]{mix(color, .11f), mix(color, 0f)}); flare.setGradientCenter(.3f, 1.1f); flare.setGradientRadius(Ui.dp(this, 200)); flare.setCornerRadius(Ui.dp(this, 22));
        hero.setBackground(new LayerDrawable(new Drawable[]{heroBg, radial, flare}));
        hero.setMinimumHeight(Ui.dp(this, 168));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 18), Ui.dp(this, 22), Ui.dp(this, 18), Ui.dp(this, 22));
        LinearLayout badge = new LinearLayout(this); badge.setGravity(Gravity.CENTER_VERTICAL); badge.setBackground(Ui.pill(this, 0x2e000000, Ui.BORDER)); badge.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        badge.addView(Ui.icon(this, icon, 11, color)); TextView badgeName = Ui.text(this, name, 11, 800, color); badgeName.setPaddingRelative(Ui.dp(this, 7), 0, 0, 0); badge.addView(badgeName);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2); bl.bottomMargin = Ui.dp(this, 10); body.addView(badge, bl);
        TextView h1 = Ui.text(this, "أحدث الأفلام والمسلسلات", 25, 850, Ui.TEXT); h1.setLetterSpacing(-.035f); body.addView(h1);
        TextView desc = Ui.text(this, "تصفح أحدث الأفلام والمسلسلات المتوفرة على المنصة، مع عناوين وبوسترات متوافقة مع اللغة المختارة.", 11, 400, Ui.TEXT2); desc.setLineSpacing(0,1.6f); desc.setPadding(0,Ui.dp(this,9),0,0); body.addView(desc);
        // The text block sits at the bottom of a hero that is at least 168dp tall, so short text
        // leaves the empty space above it.
        hero.addView(body,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); LinearLayout.LayoutParams hl=new LinearLayout.LayoutParams(-1,-2); hl.bottomMargin=Ui.dp(this,20); content.addView(hero,hl);

        LinearLayout tabBar = new LinearLayout(this); tabBar.setBackground(Ui.round(this,0x0bffffff,15,Ui.BORDER)); int pad=Ui.dp(this,5); tabBar.setPadding(pad,pad,pad,pad);
        String[][] tabDefs={{"all","الكل"},{"movie","أفلام"},{"tv","مسلسلات"}};
        for(String[] def:tabDefs){
            TextView tab=Ui.text(this,def[1],11,800,Ui.TEXT3); tab.setGravity(Gravity.CENTER); tab.setTag(def[0]);
            // Tapping the active tab does nothing. Otherwise the tabs are restyled before reload()
            // clears the grid and starts page 1 for the new filter.
            tab.setOnClickListener(v->{if(!def[0].equals(type)){type=def[0]; styleTabs(); reload();}});
            // Zero width with weight 1 splits the bar equally. Only tabs after the first get a
            // start margin, so the gaps sit between tabs.
            LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,Ui.dp(this,38),1); if(tabBar.getChildCount()>0)tp.setMarginStart(Ui.dp(this,7));
            tabBar.addView(tab,tp); tabs.add(tab);
        }
        styleTabs();
        content.addView(tabBar,new LinearLayout.LayoutParams(-1,-2));
        count=Ui.text(this,"",11,400,Ui.TEXT3); count.setPadding(Ui.dp(this,3),Ui.dp(this,12),Ui.dp(this,3),0);
        LinearLayout.LayoutParams cl=new LinearLayout.LayoutParams(-1,-2); cl.bottomMargin=Ui.dp(this,17); content.addView(count,cl);
        grid=new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); content.addView(grid);
        loadMore=new LinearLayout(this); loadMore.setGravity(Gravity.CENTER); loadMore.setBackground(Ui.round(this,0x1f0a84ff,13,0x33ffffff)); loadMore.setPadding(Ui.dp(this,25),0,Ui.dp(this,25),0);
        loadMore.addView(Ui.icon(this,"fa-solid fa-plus",11,Ui.BLUE3)); TextView lb=Ui.text(this,"تحميل المزيد",11,800,Ui.BLUE3); lb.setPaddingRelative(Ui.dp(this,8),0,0,0); loadMore.addView(lb);
        // The button goes through the same busy guard as scrolling, so repeated taps during a
        // request are ignored.
        loadMore.setOnClickListener(v->load());
        // The button starts hidden. The load callback shows it only once a response reports more
        // pages.
        LinearLayout.LayoutParams lmp=new LinearLayout.LayoutParams(-2,Ui.dp(this,44)); lmp.gravity=Gravity.CENTER_HORIZONTAL; lmp.topMargin=Ui.dp(this,24); content.addView(loadMore,lmp); loadMore.setVisibility(View.GONE);
        reload();
    }

    private View topbar(){
        LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xf7050609,0xf7050609,0x00050609}));
        bar.setPadding(Ui.dp(this,10),Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,10));
        TextView back=Ui.icon(this,"fa-solid fa-arrow-right",14,Ui.TEXT); back.setBackground(Ui.round(this,0x0fffffff,14,Ui.BORDER)); back.setOnClickListener(v->finish());
        bar.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));
        TextView badge=Ui.icon(this,icon,19,color); badge.setBackground(Ui.round(this,mix(color,.14f),13,mix(color,.38f)));
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(Ui.dp(this,42),Ui.dp(this,42)); bp.setMarginStart(Ui.dp(this,12)); bar.addView(badge,bp);
        LinearLayout title=new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL); title.addView(Ui.line(this,name,15,700,Ui.TEXT));
        TextView sub=Ui.text(this,"الأفلام والمسلسلات في مكان واحد",11,400,Ui.TEXT3); sub.setPadding(0,Ui.dp(this,2),0,0); title.addView(sub);
        LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,-2,1); tp.setMarginStart(Ui.dp(this,10)); bar.addView(title,tp);
        return bar;
    }
    /**
     * The active tab is the one whose tag equals type. It gets the blue pill, white text and
     * elevation, and every other tab is reset.
     */
    private void styleTabs(){for(TextView t:tabs){boolean on=type.equals(t.getTag());t.setBackground(on?Ui.round(this,Ui.BLUE,11):null);t.setTextColor(on?0xffffffff:Ui.TEXT3); t.setElevation(on?Ui.dp(this,3):0);}}

    /**
     * Screen width is converted to dp before the thresholds apply. For example, 1080px at density
     * 3 is 360dp, giving 2 columns, and 1440px at density 2.625 is about 549dp, giving 3.
     */
    private int cols(){ float w = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density; return w <= 390 ? 2 : w <= 620 ? 3 : w <= 860 ? 4 : 5; }
    /**
     * Uses the same width bands as cols() so spacing and column count change together. The result
     * is in pixels.
     */
    private int gap(){ float w = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density; return Ui.dp(this, w <= 390 ? 11 : w <= 620 ? 10 : 13); }
    /**
     * version is bumped first so any in-flight response fails its version check. busy is cleared
     * so a fresh load can start while the old request is still pending. The spinner stays until
     * page 1 arrives.
     */
    private void reload(){ version++; page=0; totalPages=1; cards=0; busy=false; clearPending(); grid.removeAllViews(); grid.addView(state("fa-solid fa-spinner", "جارٍ تحميل المحتوى...")); loadMore.setVisibility(View.GONE); count.setText(""); load(); }
    /**
     * page > 0 means the first page has arrived. Together with page < totalPages and cards > 0,
     * this stops scroll loading before the first answer, after the last page and on empty results.
     */
    @Override protected void onNearBottom(){ if(!busy && page > 0 && page < totalPages && cards > 0) load(); }
    private void load(){
        // v and next are captured so the callback can tell whether it still belongs to the current
        // reload. The button is dimmed while the request runs.
        if(busy) return; busy = true; final int v = version, next = page + 1; loadMore.setAlpha(.6f);
        Api.get("api/tmdb.php?action=platform&platform=" + key + "&type=" + type + "&page=" + next, new Api.Callback(){
            @Override
            public void done(JSONObject data,String err){ if(v != version) return; busy = false; loadMore.setAlpha(1); if(next == 1) grid.removeAllViews();
                // On failure the error state replaces the grid only when no cards are shown.
                // Otherwise existing cards stay and page is unchanged, so the next load retries
                // the same page.
                if(data == null){ if(cards == 0){grid.removeAllViews(); grid.addView(state("fa-solid fa-triangle-exclamation","تعذّر تحميل المحتوى."));} return; }
                // Null entries are skipped and not counted. Each card is placed through addToGrid
                // with the current column count and gap for both spacings.
                JSONArray results = data.optJSONArray("results"); for(int i=0;results!=null&&i<results.length();i++){ JSONObject item=results.optJSONObject(i); if(item!=null){addToGrid(grid,card(item),cols(),gap(),gap()); cards++;} }
                // page falls back to the requested number. A missing total_pages defaults to 1,
                // which ends paging after this response.
                page = data.optInt("page", next); totalPages = data.optInt("total_pages", 1); count.setText(cards + " عملاً");
                // The button shows only when more pages remain and this page had results, so an
                // empty page stops paging even if total_pages says otherwise.
                if(cards==0)grid.addView(state("fa-regular fa-face-frown-open","لا يوجد محتوى متوفر حالياً.")); loadMore.setVisibility(page<totalPages&&results!=null&&results.length()>0?View.VISIBLE:View.GONE); loadVisibleSoon(); }});
    }
    private View state(String iconClass, String message){
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(Ui.dp(this, 15), Ui.dp(this, 75), Ui.dp(this, 15), Ui.dp(this, 75));
        box.addView(Ui.icon(this, iconClass, 30, Ui.BLUE3));
        TextView text = Ui.text(this, message, 15, 400, Ui.TEXT3); text.setGravity(Gravity.CENTER);
        text.setPadding(0, Ui.dp(this, 12), 0, 0); box.addView(text); return box;
    }
    private View card(JSONObject item){
        final int id = item.optInt("id");
        // Any media_type other than "tv", including a missing one, is treated as a movie. This
        // local type shadows the tab filter field.
        final String type = "tv".equals(item.optString("media_type")) ? "tv" : "movie", label = type.equals("movie") ? "فيلم" : "مسلسل";
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(this, 0xb81e2029, 15, Ui.BORDER)); int inset = Math.max(1, Ui.dp(this, 1));
        card.setPadding(inset, inset, inset, inset); Ui.clip(card, Ui.dp(this, 15));
        // The poster width is one column's width minus the 1dp inset on both sides. The gap is
        // turned back into dp for colWidth. The height keeps a 2:3 ratio, so a 160px width gives
        // 240px.
        int poster = colWidth(cols(), 12, Math.round(gap() / getResources().getDisplayMetrics().density)) - inset * 2, posterHeight = Math.round(poster * 1.5f);
        FrameLayout frame = new FrameLayout(this); frame.setBackgroundColor(0xff2a2c36);
        String path = item.optString("poster_path", "");
        // The literal "null" check covers a JSON null that optString turns into text. Without a
        // usable path, an image icon fills the frame instead of an image request.
        if(!path.isEmpty() && !"null".equals(path)){ ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(image, new FrameLayout.LayoutParams(-1,-1)); enqueue(image, "https://image.tmdb.org/t/p/w342" + path, poster, posterHeight); }
        else frame.addView(Ui.icon(this, "fa-regular fa-image", 26, Ui.BLUE3), new FrameLayout.LayoutParams(-1,-1));
        TextView typeText = Ui.text(this, label, 11, 800, 0xffffffff); typeText.setBackground(Ui.round(this, 0xc7050609, 8)); typeText.setPadding(Ui.dp(this, 7), Ui.dp(this, 4), Ui.dp(this, 7), Ui.dp(this, 4));
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(-2,-2, Gravity.RIGHT|Gravity.TOP); tl.setMargins(0, Ui.dp(this, 8), Ui.dp(this, 8), 0); frame.addView(typeText, tl);
        // The rating badge shows only for positive scores. It is forced left-to-right so the star
        // stays before the number in a right-to-left layout. Locale.US keeps the dot decimal, so
        // 7.46 shows as "7.5".
        double rating = item.optDouble("vote_average", 0); if(rating > 0){ LinearLayout rb = new LinearLayout(this); rb.setGravity(Gravity.CENTER_VERTICAL); rb.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); rb.setBackground(Ui.round(this,0xc7050609,8)); rb.setPadding(Ui.dp(this,7),Ui.dp(this,4),Ui.dp(this,7),Ui.dp(this,4)); rb.addView(Ui.icon(this,"fa-solid fa-star",10,0xffffd60a)); TextView rt=Ui.text(this,String.format(Locale.US,"%.1f",rating),11,800,0xffffd60a); rt.setPadding(Ui.dp(this,4),0,0,0); rb.addView(rt); FrameLayout.LayoutParams rl=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT); rl.setMargins(0,0,Ui.dp(this,8),Ui.dp(this,8)); frame.addView(rb,rl); }
        card.addView(frame,new LinearLayout.LayoutParams(-1,posterHeight));
        LinearLayout meta=new LinearLayout(this); meta.setOrientation(LinearLayout.VERTICAL); meta.setPadding(Ui.dp(this,11),Ui.dp(this,10),Ui.dp(this,11),Ui.dp(this,12));
        // A movie title falls back to a series name, then to a placeholder.
        String title=item.optString("title",""); if(title.isEmpty())title=item.optString("name","بلا عنوان"); meta.addView(Ui.line(this,title,12,750,Ui.TEXT));
        // Only the first four characters of the date are shown, after the label. A date shorter
        // than four characters adds nothing.
        String date=item.optString("release_date",""); if(date.isEmpty())date=item.optString("first_air_date",""); TextView info=Ui.line(this,label+(date.length()>=4?" · "+date.substring(0,4):""),11,400,Ui.TEXT3); info.setPadding(0,Ui.dp(this,4),0,0); meta.addView(info); card.addView(meta);
        // id is 0 when the item has no id. The card's own media type is passed, not the tab
        // filter.
        card.setOnClickListener(v -> Cards.openDetails(this, id, type));
        return card;
    }
    /**
     * This key is what NativePage receives for this page.
     */
    @Override protected String navKey(){return "platform";}
    /**
     * Returns false because this page builds and overlays its own top bar in onCreate.
     */
    @Override protected boolean showHeader(){return false;}
}
