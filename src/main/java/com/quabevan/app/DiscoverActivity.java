/*
 * Shows one suggestion at a time on a card and lets the user skip it, open its watch screen, tap
 * it for details or bookmark it. Items come from the random endpoint, filtered by the selected
 * type tab. Control runs loadCard to fetch to show to renderCard, and show starts a prefetch so
 * the next skip can reuse an item already fetched through loadCard(true). The generation counter
 * is shared state: every new load and every filter change raises it, and callbacks that captured
 * an older value drop their result. The busy flag blocks touches and buttons while a card loads or
 * flies out, and seen feeds recent ids into the exclude list of later fetches.
 */
package com.quabevan.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Swipeable discovery cards: right to watch, left to skip, tap for details.
 */
public class DiscoverActivity extends NativePage {
    /**
     * One-method callback for fetch; it receives null when the request failed or the reply was
     * rejected.
     */
    private interface ItemCb { void got(JSONObject item); }

    /**
     * Active filter, compared with each tab's tag; "all" turns off the type check in fetch.
     */
    private String type = "all";
    /**
     * accepted is set once a card flew out to the watch screen, so onResume loads a fresh card on
     * return; while busy is true, touch, buttons and details do nothing.
     */
    private boolean accepted, busy;
    /**
     * Raised by loadCard and by filter changes; async replies that captured an older value are
     * discarded, so a slow reply can't replace a newer card or become the prefetched next item.
     */
    private int generation;
    /**
     * item is the card on screen; next holds at most one prefetched item and is cleared whenever a
     * load starts or the filter changes.
     */
    private JSONObject item, next;
    /**
     * Ids shown so far, capped at 60 in show by dropping the oldest; exclude sends only the last
     * 30.
     */
    private final List<Integer> seen = new ArrayList<>();
    private final List<TextView> filters = new ArrayList<>();
    private FrameLayout stage;
    private View card;
    private TextView rejectBtn, acceptBtn, saveBtn;
    private TextView stampLeft, stampRight;
    /**
     * Bookmark state of the current item, reset to false on each refresh until the check reply
     * arrives.
     */
    private boolean saved;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scroll.setVisibility(View.GONE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(-1,-1);
        pl.setMargins(0,Ui.dp(this,74),0,Ui.dp(this,90)); root.addView(page,1,pl);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setBackground(Ui.pill(this, 0x1f767680, Ui.BORDER));
        int p = Ui.dp(this, 3); tabs.setPadding(p,p,p,p);
        // Each pair is the type key sent to the server, also stored as the view tag that
        // styleFilters compares, and the tab label.
        String[][] defs = {{"all","الكل"},{"movie","أفلام"},{"tv","مسلسلات"}};
        for (final String[] d : defs) {
            TextView t = Ui.text(this, d[1], 11, 650, Ui.TEXT3); t.setGravity(Gravity.CENTER); t.setTag(d[0]);
            t.setOnClickListener(v -> {
                // Tapping the active tab does nothing; otherwise raising generation and clearing
                // next makes any fetch or prefetch for the old type drop its result before a card
                // of the new type loads.
                if (d[0].equals(type)) return;
                type = d[0]; generation++; next = null; styleFilters(); loadCard(false);
            });
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0,-1,1);
            if (tabs.getChildCount() > 0) wp.setMarginStart(p);
            tabs.addView(t,wp); filters.add(t);
        }
        styleFilters();
        // Tab strip width is 80% of the screen width minus the 32dp page padding, capped at 280dp;
        // a 360dp-wide screen gives (360-32)*0.8 = 262dp.
        int tabsW = Math.min(Ui.dp(this, 280), (int)((getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 32)) * 0.8f));
        page.addView(tabs,new LinearLayout.LayoutParams(tabsW,Ui.dp(this,36)));

        stage = new FrameLayout(this);
        // Zero height with weight 1 gives the stage all the vertical space the tabs and action row
        // leave.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1,0,1);
        sp.topMargin = Ui.dp(this,14); sp.bottomMargin = Ui.dp(this,14); page.addView(stage,sp);

        LinearLayout actions = new LinearLayout(this);
        // Forced left-to-right so reject stays left and accept right, matching the swipe
        // directions, even in a right-to-left layout.
        actions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        actions.setGravity(Gravity.CENTER);
        rejectBtn = action("fa-solid fa-xmark", 22, 0xffff6b78, false);
        saveBtn = action("fa-regular fa-bookmark", 18, Ui.BLUE3, false);
        acceptBtn = action("fa-solid fa-check", 22, 0xffffffff, true);
        actions.addView(rejectBtn,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58)));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48));
        mp.setMargins(Ui.dp(this,22),0,Ui.dp(this,22),0); actions.addView(saveBtn,mp);
        actions.addView(acceptBtn,new LinearLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,58)));
        rejectBtn.setOnClickListener(v -> reject()); acceptBtn.setOnClickListener(v -> accept()); saveBtn.setOnClickListener(v -> toggleSave());
        page.addView(actions,new LinearLayout.LayoutParams(-1,Ui.dp(this,78)));
        loadCard(false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Only a completed accept triggers a reload; coming back from other screens keeps the
        // current card.
        if (accepted) { accepted = false; loadCard(false); }
    }

    @Override protected String navKey() { return "discover"; }

    /**
     * Round icon button: the primary one gets a green diagonal gradient oval, the others a
     * translucent outlined circle; elevation adds a shadow to both.
     */
    private TextView action(String icon, float s, int c, boolean primary) {
        TextView b = Ui.icon(this, icon, s, c);
        if(primary){
            GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff34d399,0xff16a34a}); d.setShape(GradientDrawable.OVAL); d.setStroke(Math.max(1,Ui.dp(this,1)),0x38ffffff); b.setBackground(d);
        } else b.setBackground(Ui.circle(0x1f767680, 0x33ffffff, Math.max(1,Ui.dp(this,1))));
        b.setElevation(Ui.dp(this,4)); return b;
    }
    private void styleFilters() { for(TextView t:filters){ boolean on=type.equals(t.getTag()); t.setBackground(on?Ui.pill(this,0xb81d1f28,0):null); t.setTextColor(on?Ui.TEXT:Ui.TEXT3);} }
    /**
     * Dims all three buttons to 35% while busy; the same flag makes the touch listener, reject,
     * accept, toggleSave and openCurrent return early.
     */
    private void setBusy(boolean v) { busy=v; float a=v?.35f:1f; rejectBtn.setAlpha(a); acceptBtn.setAlpha(a); saveBtn.setAlpha(a); }

    /**
     * Joins up to the 30 most recent seen ids with commas; with 45 ids the loop starts at index
     * 15. An empty list yields an empty string.
     */
    private String exclude() {
        StringBuilder b = new StringBuilder();
        for(int i=Math.max(0,seen.size()-30);i<seen.size();i++){ if(b.length()>0)b.append(','); b.append(seen.get(i)); }
        return b.toString();
    }
    private void fetch(final ItemCb cb) {
        // The id list is URL-encoded; type is appended as is and only ever holds one of the three
        // tab keys.
        Api.get("api/tmdb.php?action=random&type="+type+"&exclude="+Uri.encode(exclude()), (r,e)->{
            // An item reaches cb only if success is true, its id is positive, its type is tv or
            // movie and, under a specific filter, matches the type current when the reply arrives;
            // otherwise cb gets null.
            JSONObject it = r!=null && r.optBoolean("success") ? r.optJSONObject("item") : null;
            if(it!=null && (it.optInt("id")<1 || !("tv".equals(it.optString("type"))||"movie".equals(it.optString("type")))) ) it=null;
            if(it!=null && !type.equals("all") && !type.equals(it.optString("type"))) it=null;
            cb.got(it);
        });
    }

    private void prefetch() {
        // Only one item is held ahead; the captured generation drops a prefetch that lands after a
        // filter change or a newer load.
        if(next!=null)return; final int gen=generation;
        // The poster is requested into a detached ImageView so loading starts before the card is
        // rendered.
        fetch(it -> { if(gen!=generation||it==null)return; next=it; String p=it.optString("poster_path",""); if(p.startsWith("/")) Img.get(this).load(new ImageView(this),"https://image.tmdb.org/t/p/w500"+p,500,750,true); });
    }

    private void loadCard(boolean fromNext) {
        // next is cleared even when not used, so the following show can prefetch again;
        // showLoading also nulls card, which makes reject and accept refuse until a new card is
        // shown.
        final int gen=++generation; JSONObject pre=fromNext?next:null; next=null; item=null; setBusy(true); showLoading();
        // A prefetched item is shown synchronously, without a network round trip.
        if(pre!=null){show(pre);return;}
        // Stale replies are ignored; on a null item the retry panel appears and busy is cleared
        // here, since show is never reached.
        fetch(it->{ if(gen!=generation)return; if(it==null){showError();setBusy(false);} else show(it); });
    }

    /**
     * Records the id (0 if missing), trims seen to 60, renders and unlocks input, then starts the
     * prefetch for the following card and checks the bookmark state.
     */
    private void show(JSONObject it){ item=it; seen.add(it.optInt("id")); if(seen.size()>60)seen.remove(0); renderCard(it); setBusy(false); prefetch(); refreshSaved(); }

    /**
     * Spinner panel; clearing card turns the swipe actions into no-ops while it shows.
     */
    private void showLoading(){ stage.removeAllViews(); card=null; LinearLayout l=boxState(); ProgressBar p=new ProgressBar(this); p.setIndeterminateTintList(ColorStateList.valueOf(Ui.BLUE3)); l.addView(p,new LinearLayout.LayoutParams(Ui.dp(this,30),Ui.dp(this,30))); TextView t=Ui.text(this,"نختار لك عملاً مميزاً…",12,400,Ui.TEXT3); t.setPadding(0,Ui.dp(this,14),0,0); l.addView(t); stage.addView(l,new FrameLayout.LayoutParams(-1,-1)); }
    /**
     * The retry button calls loadCard(false), so it always fetches fresh rather than using next.
     */
    private void showError(){ stage.removeAllViews(); card=null; LinearLayout l=boxState(); l.addView(Ui.icon(this,"fa-solid fa-wand-magic-sparkles",28,Ui.BLUE3)); TextView t=Ui.text(this,"لنجرّب مرة أخرى",16,700,Ui.TEXT); t.setPadding(0,Ui.dp(this,14),0,0); l.addView(t); TextView h=Ui.text(this,"تعذر تحميل اقتراح الآن. غيّر النوع أو أعد المحاولة.",12,400,Ui.TEXT3); h.setGravity(Gravity.CENTER); h.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,14)); l.addView(h); TextView r=Ui.text(this,"إعادة المحاولة",12,400,Ui.TEXT); r.setBackground(Ui.pill(this,0x1f767680,0x33ffffff)); r.setPadding(Ui.dp(this,15),Ui.dp(this,9),Ui.dp(this,15),Ui.dp(this,9)); r.setOnClickListener(v->loadCard(false)); l.addView(r); stage.addView(l,new FrameLayout.LayoutParams(-1,-1)); }
    private LinearLayout boxState(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); l.setGravity(Gravity.CENTER); l.setPadding(Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,24)); l.setBackground(Ui.round(this,0x1f767680,26,Ui.BORDER)); return l; }

    private void renderCard(JSONObject d){
        // Layers from bottom to top: film icon on a radial gradient as fallback, poster, dark
        // gradient over the lower part for readable text, the two stamps, then the info block at
        // the bottom.
        stage.removeAllViews(); AspectCard c=new AspectCard(this); c.setBackground(Ui.round(this,0xff20212a,26,0x2bffffff)); Ui.clip(c,Ui.dp(this,26)); c.setElevation(Ui.dp(this,8));
        TextView fb=Ui.icon(this,"fa-solid fa-film",64,0x38ffffff); GradientDrawable g=new GradientDrawable(); g.setGradientType(GradientDrawable.RADIAL_GRADIENT); g.setColors(new int[]{0xff45466e,0xff171923}); g.setGradientCenter(.45f,.20f); g.setGradientRadius(Ui.dp(this,380)); fb.setBackground(g); c.addView(fb,new FrameLayout.LayoutParams(-1,-1));
        // The poster loads only for a single slash-prefixed path of letters, digits, underscore,
        // dot or hyphen; any other value leaves the fallback visible.
        String poster=d.optString("poster_path",""); if(poster.matches("^/[a-zA-Z0-9_.-]+$")){ ImageView iv=new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); c.addView(iv,new FrameLayout.LayoutParams(-1,-1)); Img.get(this).load(iv,"https://image.tmdb.org/t/p/w500"+poster,500,750,true); }
        View sh=new View(this); sh.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00050609,0x00050609,0x0f050609,0xbf050609,0xfa050609})); c.addView(sh,new FrameLayout.LayoutParams(-1,-1));
        // The stamp for rightward drags sits top-left and the one for leftward drags top-right, so
        // each appears on the side the card moves away from; bind fades them in.
        stampRight=stamp("شاهد",0xff4ade80,-10); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.LEFT); lp.setMargins(Ui.dp(this,18),Ui.dp(this,26),0,0); c.addView(stampRight,lp);
        stampLeft=stamp("\u062a\u062e\u0637\u064d\u0651",0xffff8d93,10); FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); rp.setMargins(0,Ui.dp(this,26),Ui.dp(this,18),0); c.addView(stampLeft,rp);
        LinearLayout info=new LinearLayout(this); info.setOrientation(LinearLayout.VERTICAL); int pad=Ui.dp(this,20); info.setPadding(pad,pad,pad,pad);
        // At most three genre pills, from the start of the array.
        JSONArray genres=d.optJSONArray("genres"); if(genres!=null&&genres.length()>0){ LinearLayout row=new LinearLayout(this); for(int i=0;i<Math.min(3,genres.length());i++){TextView pill=Ui.text(this,genres.optString(i),11,400,0xe0ffffff);pill.setBackground(Ui.pill(this,0x801e1e28,0x38ffffff));pill.setPadding(Ui.dp(this,8),Ui.dp(this,4),Ui.dp(this,8),Ui.dp(this,4));LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(-2,-2);if(i>0)lp2.setMarginStart(Ui.dp(this,5));row.addView(pill,lp2);}info.addView(row,new LinearLayout.LayoutParams(-1,-2){{bottomMargin=Ui.dp(DiscoverActivity.this,8);}});}
        TextView title=Ui.text(this,d.optString("title"),22,780,0xffffffff); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLetterSpacing(-.035f); title.setLineSpacing(0,1.12f); shadow(title); info.addView(title,new LinearLayout.LayoutParams(-1,-2){{bottomMargin=Ui.dp(DiscoverActivity.this,8);}});
        // Year is skipped when empty or the literal "null". Seasons has separate wordings for 1,
        // 2, 3 to 10, and above 10; 12 takes the last suffix. Rating uses US locale with one
        // decimal, so 7.26 shows as "7.3".
        LinearLayout meta=new LinearLayout(this); meta.setGravity(Gravity.CENTER_VERTICAL); boolean tv="tv".equals(d.optString("type")); metaItem(meta,null,tv?"مسلسل":"فيلم",0xd1ffffff); if(!d.optString("year").isEmpty()&&!"null".equals(d.optString("year")))metaItem(meta,null,d.optString("year"),0xd1ffffff); int seasons=d.optInt("seasons"); if(tv&&seasons>0)metaItem(meta,"fa-solid fa-layer-group",seasons==1?"موسم واحد":seasons==2?"موسمان":seasons+(seasons<=10?" مواسم":" موسماً"),0xd1ffffff); double rating=d.optDouble("rating",0); if(rating>0)metaItem(meta,"fa-solid fa-star",String.format(Locale.US,"%.1f",rating),0xffffd66b);
        info.addView(meta,new LinearLayout.LayoutParams(-1,-2){{bottomMargin=Ui.dp(DiscoverActivity.this,7);}});
        // Empty or "null" overview falls back to a fixed hint. Two body lines when screen height
        // is at most 700dp, else three; 1920px at density 3 is 640dp, giving 2. The card then
        // fades and scales in over 220ms.
        String ov=d.optString("overview",""); TextView body=Ui.text(this,ov.isEmpty()||"null".equals(ov)?"افتح التفاصيل لتعرف المزيد عن هذا العمل.":ov,11,400,0xc2ffffff); body.setMaxLines(getResources().getDisplayMetrics().heightPixels/getResources().getDisplayMetrics().density<=700?2:3); body.setEllipsize(TextUtils.TruncateAt.END); body.setLineSpacing(0,1.4f); shadow(body); info.addView(body); c.addView(info,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); stage.addView(c,new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER)); card=c; bind(c); c.setAlpha(0); c.setTranslationY(Ui.dp(this,10)); c.setScaleX(.975f); c.setScaleY(.975f); c.animate().alpha(1).translationY(0).scaleX(1).scaleY(1).setDuration(220).start();
    }

    private void shadow(TextView t){ t.setShadowLayer(Ui.dp(this,7),0,Ui.dp(this,2),0x8c000000); }
    /**
     * Adds an optional icon and text group to the meta row; every group after the first gets a 9dp
     * start margin.
     */
    private void metaItem(LinearLayout p,String icon,String txt,int color){LinearLayout b=new LinearLayout(this);b.setGravity(Gravity.CENTER_VERTICAL);if(icon!=null)b.addView(Ui.icon(this,icon,10,color));TextView t=Ui.text(this,txt,11,400,color);if(icon!=null)t.setPaddingRelative(Ui.dp(this,4),0,0,0);shadow(t);b.addView(t);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);if(p.getChildCount()>0)lp.setMarginStart(Ui.dp(this,9));p.addView(b,lp);}
    /**
     * Stamps start invisible and rotated by rot degrees, so only a drag reveals them.
     */
    private TextView stamp(String txt,int color,float rot){TextView t=Ui.text(this,txt,18,800,color);t.setBackground(Ui.round(this,0x33050609,10,0));((GradientDrawable)t.getBackground()).setStroke(Ui.dp(this,2),color);t.setPadding(Ui.dp(this,11),Ui.dp(this,7),Ui.dp(this,11),Ui.dp(this,7));t.setRotation(rot);t.setAlpha(0);return t;}

    /**
     * Axis is fixed once movement passes the touch slop: horizontal if |dx| is at least 0.75 |dy|,
     * otherwise the gesture moves nothing. While dragging sideways the card follows dx, takes 10%
     * of dy and rotates one degree per 20dp, and a stamp is fully visible at 90dp. Release
     * completes the swipe when far (beyond the smaller of 100dp or 27% of card width) or fast
     * (over 35dp with horizontal velocity above 450dp/s in the same direction). Otherwise the card
     * springs back, and a release with no axis chosen, not a cancel, opens details.
     */
    private void bind(View v){ final int slop=ViewConfiguration.get(this).getScaledTouchSlop(); v.setOnTouchListener(new View.OnTouchListener(){ float sx,sy,dx,dy; String axis=""; VelocityTracker vt; public boolean onTouch(View view,MotionEvent e){ if(busy)return true; switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:sx=e.getRawX();sy=e.getRawY();dx=dy=0;axis="";vt=VelocityTracker.obtain();vt.addMovement(e);return true;case MotionEvent.ACTION_MOVE:if(vt!=null)vt.addMovement(e);dx=e.getRawX()-sx;dy=e.getRawY()-sy;if(axis.isEmpty()){if(Math.abs(dx)<slop&&Math.abs(dy)<slop)return true;axis=Math.abs(dx)>=Math.abs(dy)*0.75f?"x":"y";}if(!axis.equals("x"))return true;view.setTranslationX(dx);view.setTranslationY(dy*0.10f);view.setRotation(dx/20f/getResources().getDisplayMetrics().density);float den=getResources().getDisplayMetrics().density;stampRight.setAlpha(Math.min(1f,Math.max(0f,dx/(90f*den))));stampLeft.setAlpha(Math.min(1f,Math.max(0f,-dx/(90f*den))));return true;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:float vx=0;if(vt!=null){vt.addMovement(e);vt.computeCurrentVelocity(1000);vx=vt.getXVelocity();vt.recycle();vt=null;}float dens=getResources().getDisplayMetrics().density;boolean tap=axis.isEmpty()&&e.getActionMasked()==MotionEvent.ACTION_UP;boolean far=Math.abs(dx)>Math.min(100f*dens,view.getWidth()*.27f);boolean fast=Math.abs(dx)>35f*dens&&Math.abs(vx)>450f*dens&&Math.signum(vx)==Math.signum(dx);if(axis.equals("x")&&(far||fast)){if(dx>0)accept();else reject();return true;}view.animate().translationX(0).translationY(0).rotation(0).setDuration(240).start();stampRight.setAlpha(0);stampLeft.setAlpha(0);if(tap)openCurrent();return true;}return false;}}); }

    /**
     * Moves the card past the screen width plus 200dp, rotated 22 degrees toward dir, then runs
     * end; with no card, end runs at once.
     */
    private void flyOut(int dir,Runnable end){if(card==null){end.run();return;}int w=getResources().getDisplayMetrics().widthPixels;card.animate().translationX(dir*(w+Ui.dp(this,200))).rotation(dir*22).alpha(0).setDuration(280).withEndAction(end).start();}
    private void openCurrent(){ if(!busy&&item!=null)Cards.openDetails(this,item.optInt("id"),item.optString("type")); }
    /**
     * The captured generation stops loadCard if a filter change happened during the 280ms fly-out;
     * loadCard(true) reuses the prefetched item when one is ready.
     */
    private void reject(){ if(busy||card==null)return; setBusy(true); final int g=generation; flyOut(-1,()->{if(g==generation)loadCard(true);});}
    /**
     * Busy stays set and no new card loads here; the accepted flag makes onResume load one when
     * the user returns from the watch screen.
     */
    private void accept(){ if(busy||card==null||item==null)return; setBusy(true); final JSONObject it=item; flyOut(1,()->{accepted=true;Cards.openWatch(DiscoverActivity.this,it.optInt("id"),it.optString("type"),0,0);}); }
    /**
     * Saved shows a filled icon on a blue gradient oval; unsaved shows the outline icon on the
     * translucent circle.
     */
    private void updateSave(){Ui.setIcon(this,saveBtn,saved?"fa-solid fa-bookmark":"fa-regular fa-bookmark");if(saved){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff2f6bea,0xff5a4bd1});d.setShape(GradientDrawable.OVAL);saveBtn.setBackground(d);saveBtn.setTextColor(0xffffffff);}else{saveBtn.setBackground(Ui.circle(0x1f767680,0x33ffffff,Math.max(1,Ui.dp(DiscoverActivity.this,1))));saveBtn.setTextColor(Ui.BLUE3);}}
    /**
     * Resets to unsaved first so the previous card's state never shows on the new one, then
     * applies the check reply only if the same id is still displayed; a failed request leaves it
     * unsaved.
     */
    private void refreshSaved(){saved=false;updateSave();if(item==null)return;final int id=item.optInt("id");Api.get("api/favorite.php?action=check&content_id="+id+"&content_type="+item.optString("type"),(r,e)->{ if(item!=null&&item.optInt("id")==id&&r!=null){saved=r.optBoolean("saved");updateSave();}});}
    /**
     * Optimistic toggle: the icon flips before the request and reverts on failure. A redirect
     * without requires_profile reverts and opens the login page. A reply that comes after the
     * card was replaced leaves the new card's icon alone.
     */
    private void toggleSave(){if(busy||item==null)return;try{final boolean was=saved;JSONObject b=new JSONObject();b.put("action",was?"remove":"add");b.put("content_id",item.optInt("id"));b.put("content_type",item.optString("type"));b.put("title",item.optString("title"));b.put("poster",item.optString("poster_path"));b.put("rating",item.optDouble("rating",0));saved=!was;updateSave();final JSONObject it=item;Api.post("api/favorite.php",b,(r,e)->{if(r!=null&&r.has("redirect")&&!r.optBoolean("requires_profile")){if(item==it){saved=was;updateSave();}Cards.openWeb(this,"pages/login.php");return;}if(r!=null&&r.optBoolean("success"))Toast.makeText(this,!was?"✓ تم الحفظ في المفضلة":"تمت الإزالة من المفضلة",Toast.LENGTH_SHORT).show();else{if(item==it){saved=was;updateSave();}Toast.makeText(this,"حدث خطأ، حاول مرة أخرى",Toast.LENGTH_SHORT).show();}});}catch(Exception ignored){}}
    /** Poster-shaped card: 2:3 aspect, fitted inside the available space. */
    private static final class AspectCard extends FrameLayout{AspectCard(Context c){super(c);}@Override protected void onMeasure(int wSpec,int hSpec){int w=MeasureSpec.getSize(wSpec);int h=Math.min(MeasureSpec.getSize(hSpec),Math.round(w*1.5f));int width=Math.round(h/1.5f);super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));}}
}
