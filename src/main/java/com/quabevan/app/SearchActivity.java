/*
 * Runs a search and discovery screen for films and series. It builds a custom search bar, a
 * collapsible filter panel and a two-column result grid, then pages results from the
 * `advanced_search` endpoint. Typing, the search key, the go button, Apply and Clear all end in
 * `submit()`. That method freezes the current input and filter fields into `activeParams`, bumps
 * `version`, resets the paging state and calls `next()`. `next()` fetches one page at a time and
 * appends de-duplicated cards. Filter metadata is loaded from cache first and then refreshed from
 * the network, and each refresh rebuilds the labels shown on the select controls.
 */
package com.quabevan.app;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everything runs on the main thread: listener callbacks and the handler all touch the same fields
 * without locking.
 */
public class SearchActivity extends NativePage {
    private LinearLayout grid,filtersBody; private EditText input,yearFrom,yearTo,runMin,runMax;
    private TextView filterNumber,filterChevron,count,heading,subheading; private JSONObject meta;
    /**
     * Filter values are kept as strings, where "" means no filter. `fType` and `fSort` default to
     * "all" and "popularity", and neither default is ever sent as a parameter. `fCompany` has no
     * control in the panel: it is set only from the launching intent and cleared by
     * `resetFilters()`.
     */
    private View loadMore; private String fCompany="",fType="all",fGenre="",fCountry="",fLang="",fRating="",fVotes="",fSort="popularity";
    /**
     * Maps each select key to the TextView showing its current label. Insertion order is the order
     * the fields were built, which is the order `updateSelects()` walks them in.
     */
    private final Map<String,TextView>selectViews=new LinkedHashMap<String,TextView>();
    private final List<View>typeOptions=new ArrayList<View>();
    /**
     * Snapshot of the last submitted query. `next()` reads only this map, so editing the input or
     * filters changes nothing in paging until the next `submit()`.
     */
    private final Map<String,String>activeParams=new LinkedHashMap<String,String>();
    /**
     * `version` counts submits so stale responses can be dropped. `loaded` counts cards shown, and
     * `emptyRun` counts consecutive pages that added no new card.
     */
    private int page, totalPages=1, totalResults, loaded, emptyRun, version;
    /**
     * `seen` holds "type:id" keys so an item repeated across pages is shown once. `busy` stops a
     * second page request while one is pending.
     */
    private boolean busy; private final Set<String>seen=new HashSet<String>(); private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Posted 650 ms after each text change, so typing searches once the user pauses. `submit()`
     * removes it, so an explicit search never runs twice.
     */
    private final Runnable debounce=new Runnable(){public void run(){submit();}};
    @Override protected void onCreate(Bundle saved){super.onCreate(saved);
        // The top and bottom padding leave room for the floating search head added to `root` and
        // for whatever the page draws at the bottom.
        content.setPadding(Ui.dp(this,16),Ui.dp(this,106),Ui.dp(this,16),Ui.dp(this,112));root.addView(searchHead(),headLp());
        TextView title=Ui.text(this,"اكتشف حكايتك القادمة",27,750,Ui.TEXT);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-1,-2);tp.bottomMargin=Ui.dp(this,6);content.addView(title,tp);
        TextView sub=Ui.text(this,"أفلام ومسلسلات تستحق وقتك. ابحث عن عنوان، أو استكشف بحرية.",13,400,Ui.TEXT3);sub.setLineSpacing(0,1.3f);LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(-1,-2);sp.bottomMargin=Ui.dp(this,20);content.addView(sub,sp);content.addView(filterPanel());
        LinearLayout res=new LinearLayout(this);res.setGravity(Gravity.TOP);LinearLayout heads=new LinearLayout(this);heads.setOrientation(LinearLayout.VERTICAL);heads.addView(heading=Ui.text(this,"استكشف المحتوى",19,760,Ui.TEXT));subheading=Ui.text(this,"اختر ما يناسب مزاجك اليوم",12,400,Ui.TEXT3);subheading.setPadding(0,Ui.dp(this,3),0,0);heads.addView(subheading);res.addView(heads,new LinearLayout.LayoutParams(0,-2,1));count=Ui.text(this,"",11,400,Ui.TEXT2);res.addView(count);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.setMargins(0,Ui.dp(this,24),0,Ui.dp(this,16));content.addView(res,rp);grid=new LinearLayout(this);grid.setOrientation(LinearLayout.VERTICAL);content.addView(grid);loadMore=loadMoreButton();LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-2,Ui.dp(this,42));mp.gravity=Gravity.CENTER_HORIZONTAL;mp.topMargin=Ui.dp(this,20);content.addView(loadMore,mp);loadMore.setVisibility(View.GONE);
        // Launch extras are applied after the panel exists, because the year fields must already
        // be built. `p_type` and `p_sort` are accepted only when they match a known value, so an
        // unknown value leaves the default in place. Setting `q` into the input also queues the
        // debounce, but the direct `submit()` below cancels it.
        String q=getIntent().getStringExtra("q");if(q!=null)input.setText(q);Bundle b=getIntent().getExtras();if(b!=null){if(b.getString("p_type")!=null&&b.getString("p_type").matches("all|movie|tv"))fType=b.getString("p_type");if(b.getString("p_sort")!=null&&b.getString("p_sort").matches("popularity|rating|newest|oldest"))fSort=b.getString("p_sort");if(b.getString("p_genre")!=null)fGenre=b.getString("p_genre");if(b.getString("p_country")!=null)fCountry=b.getString("p_country");if(b.getString("p_original_language")!=null)fLang=b.getString("p_original_language");if(b.getString("p_company")!=null)fCompany=b.getString("p_company");if(b.getString("p_year_from")!=null)yearFrom.setText(b.getString("p_year_from"));if(b.getString("p_year_to")!=null)yearTo.setText(b.getString("p_year_to"));styleTypes();updateSelects();}
        // The keyboard opens only when no query was passed. The 250 ms delay gives the input time
        // to attach to the window, since showing the keyboard earlier can be ignored.
        loadMeta();submit();refreshFavorites(null);if(q==null){input.requestFocus();handler.postDelayed(new Runnable(){public void run(){((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input,0);}},250);}
    }
    /**
     * A 65dp-tall bar pinned to the top of `root` with side margins, so it floats above the
     * scrolling content.
     */
    private FrameLayout.LayoutParams headLp(){FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-1,Ui.dp(this,65),Gravity.TOP);p.setMargins(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,12),0);return p;}
    /**
     * Builds the search head: a back button that finishes the activity, a single-line search field
     * and a go button. The IME search action and the go button both hide the keyboard and submit
     * at once. Each text change restarts the 650 ms debounce, so only the last pause triggers a
     * search.
     */
    private View searchHead(){LinearLayout h=new LinearLayout(this);h.setGravity(Gravity.CENTER_VERTICAL);h.setBackground(Ui.round(this,0xf014161d,22,Ui.BORDER));h.setElevation(Ui.dp(this,6));int p=Ui.dp(this,9);h.setPadding(p,p,p,p);TextView back=Ui.icon(this,"fa-solid fa-arrow-right",13,Ui.TEXT2);back.setBackground(Ui.circle(0x11ffffff,Ui.BORDER,Math.max(1,Ui.dp(this,1))));back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});h.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));LinearLayout field=new LinearLayout(this);field.setGravity(Gravity.CENTER_VERTICAL);field.setBackground(Ui.round(this,0x29767680,13));field.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);field.addView(Ui.icon(this,"fa-solid fa-magnifying-glass",12,Ui.TEXT3));input=new EditText(this);input.setBackground(null);input.setSingleLine(true);input.setHint("ابحث عن فيلم أو مسلسل...");input.setHintTextColor(Ui.TEXT3);input.setTextColor(Ui.TEXT);input.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);input.setTypeface(Ui.font(this,600));input.setPadding(Ui.dp(this,9),0,0,0);input.setPaddingRelative(Ui.dp(this,9),0,0,0);input.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);input.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);input.setInputType(InputType.TYPE_CLASS_TEXT);input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);input.setOnEditorActionListener(new TextView.OnEditorActionListener(){public boolean onEditorAction(TextView v,int id,KeyEvent e){hideKeyboard();submit();return true;}});input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){handler.removeCallbacks(debounce);handler.postDelayed(debounce,650);}});field.addView(input,new LinearLayout.LayoutParams(0,Ui.dp(this,40),1));LinearLayout.LayoutParams fieldLP=new LinearLayout.LayoutParams(0,Ui.dp(this,46),1);fieldLP.setMargins(Ui.dp(this,10),0,Ui.dp(this,10),0);h.addView(field,fieldLP);TextView go=Ui.icon(this,"fa-solid fa-arrow-left",15,Ui.TEXT2);go.setBackground(Ui.circle(0x11ffffff,0,0));go.setOnClickListener(new View.OnClickListener(){public void onClick(View v){hideKeyboard();submit();}});h.addView(go,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));return h;}
    /**
     * Clearing focus after hiding the keyboard keeps the field from reopening it when the window
     * regains focus.
     */
    private void hideKeyboard(){((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(),0);input.clearFocus();}
    /**
     * Builds the collapsible panel. Tapping the header toggles the body and rotates the chevron
     * 180°, and the body starts hidden. Each type button stores its value in its view tag for
     * `styleTypes()`. Choosing a type clears `fGenre`, because the genre list depends on the type,
     * and refreshes the labels without searching; Apply or the debounce does that.
     */
    private View filterPanel(){LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xdb20222b,0xc20f1117});bg.setCornerRadius(Ui.dp(this,22));bg.setStroke(Math.max(1,Ui.dp(this,1)),Ui.BORDER);p.setBackground(bg);LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(Ui.dp(this,18),Ui.dp(this,15),Ui.dp(this,18),Ui.dp(this,15));TextView ic=Ui.icon(this,"fa-solid fa-sliders",14,Ui.TEXT2);ic.setBackground(Ui.round(this,0x11ffffff,12,Ui.BORDER));head.addView(ic,new LinearLayout.LayoutParams(Ui.dp(this,38),Ui.dp(this,38)));LinearLayout txt=new LinearLayout(this);txt.setOrientation(LinearLayout.VERTICAL);txt.setPaddingRelative(Ui.dp(this,10),0,0,0);txt.addView(Ui.text(this,"خصص اكتشافك",13,700,Ui.TEXT));TextView cap=Ui.text(this,"النوع، السنة، التقييم والمزيد",11,500,Ui.TEXT3);cap.setPadding(0,Ui.dp(this,2),0,0);txt.addView(cap);head.addView(txt,new LinearLayout.LayoutParams(0,-2,1));filterNumber=Ui.text(this,"0",11,800,0xffffffff);filterNumber.setGravity(Gravity.CENTER);filterNumber.setBackground(Ui.round(this,Ui.BLUE,20));filterNumber.setPadding(Ui.dp(this,6),0,Ui.dp(this,6),0);filterNumber.setMinWidth(Ui.dp(this,20));filterNumber.setVisibility(View.GONE);head.addView(filterNumber,new LinearLayout.LayoutParams(-2,Ui.dp(this,20)));filterChevron=Ui.icon(this,"fa-solid fa-chevron-down",11,Ui.TEXT3);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(Ui.dp(this,22),-2);cp.setMarginStart(Ui.dp(this,8));head.addView(filterChevron,cp);head.setOnClickListener(new View.OnClickListener(){public void onClick(View v){boolean open=filtersBody.getVisibility()!=View.VISIBLE;filtersBody.setVisibility(open?View.VISIBLE:View.GONE);filterChevron.animate().rotation(open?180:0).setDuration(180).start();}});p.addView(head);filtersBody=new LinearLayout(this);filtersBody.setOrientation(LinearLayout.VERTICAL);filtersBody.setPadding(Ui.dp(this,18),Ui.dp(this,3),Ui.dp(this,18),Ui.dp(this,18));filtersBody.setVisibility(View.GONE);p.addView(filtersBody);String[][] types={{"all","fa-solid fa-layer-group","الكل"},{"movie","fa-solid fa-film","أفلام"},{"tv","fa-solid fa-tv","مسلسلات"}};LinearLayout t=new LinearLayout(this);for(final String[] type:types){LinearLayout b=new LinearLayout(this);b.setGravity(Gravity.CENTER);b.setTag(type[0]);b.addView(Ui.icon(this,type[1],12,Ui.TEXT2));TextView tx=Ui.text(this,type[2],12,700,Ui.TEXT2);tx.setPaddingRelative(Ui.dp(this,7),0,0,0);b.addView(tx);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){fType=type[0];fGenre="";styleTypes();updateSelects();}});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,40),1);if(t.getChildCount()>0)lp.setMarginStart(Ui.dp(this,8));t.addView(b,lp);typeOptions.add(b);}styleTypes();LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(-1,-2);tlp.bottomMargin=Ui.dp(this,15);filtersBody.addView(t,tlp);
        // `field()` appends to `filtersBody` in call order, so these calls set the visual order of
        // the filter rows.
        yearFrom=numInput("من");yearTo=numInput("إلى");field("fa-regular fa-calendar","سنة الإصدار",pair(yearFrom,yearTo));field("fa-solid fa-masks-theater","التصنيف",select("genre"));field("fa-solid fa-earth-americas","بلد الإنتاج",select("country"));
        field("fa-solid fa-language","اللغة الأصلية",select("language"));field("fa-solid fa-star","أقل تقييم",select("rating"));field("fa-solid fa-users","عدد التقييمات",select("votes"));
        // The final `updateSelects()` fills the labels once every select has registered its
        // TextView.
        runMin=numInput("من");runMax=numInput("إلى");field("fa-regular fa-clock","المدة بالدقائق",pair(runMin,runMax));field("fa-solid fa-arrow-down-wide-short","ترتيب النتائج",select("sort"));updateSelects();
        // Apply submits and also collapses the panel, resetting the chevron rotation to match.
        // Clear All delegates to `resetFilters()`, which submits by itself.
        LinearLayout ft=new LinearLayout(this);ft.setOrientation(LinearLayout.VERTICAL);ft.setPadding(0,Ui.dp(this,14),0,0);View line=new View(this);line.setBackgroundColor(Ui.BORDER);ft.addView(line,new LinearLayout.LayoutParams(-1,Math.max(1,Ui.dp(this,1))));TextView tip=Ui.text(this,"يمكنك استخدام الفلاتر وحدها للاستكشاف، أو دمجها مع اسم فيلم أو مسلسل.",11,400,Ui.TEXT3);tip.setLineSpacing(0,1.3f);tip.setPadding(0,Ui.dp(this,14),0,Ui.dp(this,10));ft.addView(tip);LinearLayout act=new LinearLayout(this);LinearLayout clear=iconButton("fa-solid fa-rotate-left","مسح الكل",false);clear.setOnClickListener(new View.OnClickListener(){public void onClick(View v){resetFilters();}});act.addView(clear,new LinearLayout.LayoutParams(-2,Ui.dp(this,42)));LinearLayout apply=iconButton("fa-solid fa-filter","تطبيق الفلاتر",true);apply.setOnClickListener(new View.OnClickListener(){public void onClick(View v){hideKeyboard();submit();filtersBody.setVisibility(View.GONE);filterChevron.animate().rotation(0).setDuration(180).start();}});LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(0,Ui.dp(this,42),1);ap.setMarginStart(Ui.dp(this,9));act.addView(apply,ap);ft.addView(act);LinearLayout.LayoutParams ftlp=new LinearLayout.LayoutParams(-1,-2);ftlp.topMargin=Ui.dp(this,20);filtersBody.addView(ft,ftlp);return p;}
    /**
     * `fill` picks the primary style with white text, or the outlined style with grey text.
     */
    private LinearLayout iconButton(String icon,String text,boolean fill){LinearLayout b=new LinearLayout(this);b.setGravity(Gravity.CENTER);b.setPadding(Ui.dp(this,16),0,Ui.dp(this,16),0);b.setBackground(fill?Ui.primaryButton(this,14):Ui.round(this,0x0effffff,12,Ui.BORDER));int color=fill?0xffffffff:Ui.TEXT2;b.addView(Ui.icon(this,icon,11,color));TextView t=Ui.text(this,text,11,800,color);t.setPaddingRelative(Ui.dp(this,7),0,0,0);b.addView(t);return b;}
    /**
     * Highlights the type button whose tag equals `fType`. It assumes every child of each button
     * is a TextView, which holds for the icon and label added in `filterPanel()`.
     */
    private void styleTypes(){for(View v:typeOptions){boolean active=fType.equals(v.getTag());v.setBackground(Ui.round(this,active?0x290a84ff:0x0effffff,12,active?0x800a84ff:Ui.BORDER));LinearLayout b=(LinearLayout)v;for(int i=0;i<b.getChildCount();i++)((TextView)b.getChildAt(i)).setTextColor(active?0xffffffff:Ui.TEXT2);}}
    /**
     * Wraps a control under an icon and label and appends it to `filtersBody`. Child 0 there is
     * the type row, so the first field gets no top margin (the row already has a 15dp bottom
     * margin) and each later field gets 16dp.
     */
    private void field(String icon,String labelText,View control){LinearLayout w=new LinearLayout(this);w.setOrientation(LinearLayout.VERTICAL);LinearLayout label=new LinearLayout(this);label.setGravity(Gravity.CENTER_VERTICAL);label.addView(Ui.icon(this,icon,11,Ui.BLUE3),new LinearLayout.LayoutParams(Ui.dp(this,13),-2));TextView l=Ui.text(this,labelText,11,700,Ui.TEXT2);l.setPaddingRelative(Ui.dp(this,6),0,0,0);label.addView(l);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=Ui.dp(this,6);w.addView(label,lp);w.addView(control,new LinearLayout.LayoutParams(-1,Ui.dp(this,44)));LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(-1,-2);if(filtersBody.getChildCount()>1)wp.topMargin=Ui.dp(this,16);filtersBody.addView(w,wp);}
    /**
     * Numeric-only single-line input, used for the year and runtime bounds. Its text is trimmed
     * and sent as-is by `submit()`, with no range check here.
     */
    private EditText numInput(String hint){EditText e=new EditText(this);e.setBackground(Ui.round(this,0x1f767680,13,Ui.BORDER));e.setPadding(Ui.dp(this,13),0,Ui.dp(this,13),0);e.setHint(hint);e.setHintTextColor(Ui.TEXT3);e.setTextColor(Ui.TEXT);e.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);e.setTypeface(Ui.font(this,600));e.setSingleLine(true);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);return e;}
    /**
     * Places two inputs side by side with equal weight and a 7dp gap at the start of the second.
     */
    private View pair(EditText first,EditText second){LinearLayout r=new LinearLayout(this);r.addView(first,new LinearLayout.LayoutParams(0,-1,1));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1);lp.setMarginStart(Ui.dp(this,7));r.addView(second,lp);return r;}
    /**
     * Builds a tappable select box and registers its label TextView under `key`, so
     * `updateSelects()` can find it. Tapping opens the option dialog for that key.
     */
    private View select(final String key){LinearLayout b=new LinearLayout(this);b.setGravity(Gravity.CENTER_VERTICAL);b.setBackground(Ui.round(this,0x1f767680,13,Ui.BORDER));b.setPadding(Ui.dp(this,13),0,Ui.dp(this,13),0);TextView t=Ui.line(this,"",12,600,Ui.TEXT);b.addView(t,new LinearLayout.LayoutParams(0,-2,1));b.addView(Ui.icon(this,"fa-solid fa-chevron-down",10,Ui.TEXT3));selectViews.put(key,t);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openSelect(key);}});return b;}
    /**
     * An option's `value` is what gets sent to the server; `label` is what the user sees.
     */
    private static final class Option{String value,label;Option(String value,String label){this.value=value;this.label=label;}}
    /**
     * Sort, rating and votes use fixed lists, returned early. The rating loop yields the values
     * "5" through "9", each labelled as a minimum. Rating and votes start with an empty value
     * meaning no limit, while sort has no empty choice.
     */
    private List<Option>options(String key){List<Option>o=new ArrayList<Option>();if("sort".equals(key)){o.add(new Option("popularity","الأكثر شعبية"));o.add(new Option("rating","الأعلى تقييماً"));o.add(new Option("newest","الأحدث إصداراً"));o.add(new Option("oldest","الأقدم إصداراً"));return o;}if("rating".equals(key)){o.add(new Option("","أي تقييم"));for(int i=5;i<=9;i++)o.add(new Option(String.valueOf(i),i+" فأكثر"));return o;}if("votes".equals(key)){o.add(new Option("","بدون حد أدنى"));o.add(new Option("50","50 فأكثر"));o.add(new Option("100","100 فأكثر"));o.add(new Option("500","500 فأكثر"));o.add(new Option("1000","1,000 فأكثر"));o.add(new Option("5000","5,000 فأكثر"));return o;}
        // Genre, country and language lists come from `meta`, and each holds only its empty "all"
        // entry until meta arrives. Genres merge movie and TV lists by id, skipping the list the
        // current type excludes. Country names come from the JVM's Arabic display name. When that
        // is empty or just echoes the code, the name falls back to the JSON `native_name`, then
        // `english_name`, then the code.
        if("genre".equals(key)){o.add(new Option("","كل التصنيفات"));if(meta==null)return o;Map<String,String>map=new LinkedHashMap<String,String>();if(!"tv".equals(fType))addGenres(map,meta.optJSONArray("movie_genres"));if(!"movie".equals(fType))addGenres(map,meta.optJSONArray("tv_genres"));List<Option>temp=new ArrayList<Option>();for(Map.Entry<String,String>e:map.entrySet())temp.add(new Option(e.getKey(),e.getValue()));sortOptions(temp);o.addAll(temp);}else if("country".equals(key)){o.add(new Option("","كل البلدان"));if(meta==null)return o;JSONArray a=meta.optJSONArray("countries");List<Option>temp=new ArrayList<Option>();Locale ar=new Locale("ar");for(int i=0;a!=null&&i<a.length();i++){JSONObject c=a.optJSONObject(i);if(c!=null){String code=c.optString("iso_3166_1");String label=new Locale("",code).getDisplayCountry(ar);if(label.isEmpty()||label.equals(code))label=c.optString("native_name",c.optString("english_name",code));temp.add(new Option(code,label));}}sortOptions(temp);o.addAll(temp);}
        else if("language".equals(key)){o.add(new Option("","كل اللغات"));if(meta==null)return o;JSONArray a=meta.optJSONArray("languages");List<Option>temp=new ArrayList<Option>();for(int i=0;a!=null&&i<a.length();i++){JSONObject l=a.optJSONObject(i);if(l!=null){String iso=l.optString("iso_639_1");if(iso.isEmpty()||iso.equals("xx"))continue;String label=new Locale(iso).getDisplayLanguage(new Locale("ar"));if(label.isEmpty()||label.equals(iso))label=l.optString("english_name",iso);temp.add(new Option(iso,label));}}sortOptions(temp);o.addAll(temp);}
        // Options other than the empty first entry are sorted by label with an Arabic collator, so
        // the "all" entry always stays first.
        return o;}
    /**
     * A duplicate id keeps the first name added: movie genre names win over TV names with the same
     * id. A missing id turns into "0" through `optInt`.
     */
    private static void addGenres(Map<String,String>target,JSONArray a){for(int i=0;a!=null&&i<a.length();i++){JSONObject g=a.optJSONObject(i);if(g!=null&&!target.containsKey(String.valueOf(g.optInt("id"))))target.put(String.valueOf(g.optInt("id")),g.optString("name"));}}
    /**
     * Uses locale-aware comparison instead of `String.compareTo`, so Arabic labels follow
     * dictionary order rather than code-point order.
     */
    private static void sortOptions(List<Option>o){final Collator c=Collator.getInstance(new Locale("ar"));Collections.sort(o,new Comparator<Option>(){public int compare(Option a,Option b){return c.compare(a.label,b.label);}});}
    /**
     * Any key not listed, including "sort", falls through to `fSort`.
     */
    private String value(String key){if("genre".equals(key))return fGenre;if("country".equals(key))return fCountry;if("language".equals(key))return fLang;if("rating".equals(key))return fRating;if("votes".equals(key))return fVotes;return fSort;}
    /**
     * Each change refreshes all select labels but does not submit. The search runs only on Apply,
     * on a search action, or through the debounce.
     */
    private void setValue(String key,String v){if("genre".equals(key))fGenre=v;else if("country".equals(key))fCountry=v;else if("language".equals(key))fLang=v;else if("rating".equals(key))fRating=v;else if("votes".equals(key))fVotes=v;else fSort=v;updateSelects();}
    /**
     * For each select, shows the label of the option whose value matches the current filter. When
     * none matches, it shows the first option's label instead. For example, a genre passed by
     * intent before meta loads shows "all genres" but keeps its value until the real list can
     * match it.
     */
    private void updateSelects(){for(Map.Entry<String,TextView>e:selectViews.entrySet()){String cur=value(e.getKey());String label=null;for(Option o:options(e.getKey()))if(o.value.equals(cur)){label=o.label;break;}if(label==null){label=options(e.getKey()).get(0).label;setValueSilently(e.getKey());}e.getValue().setText(label);}}
    /**
     * Only genre is ever cleared, and only once meta is loaded, so a stale genre from another type
     * is dropped. A genre that merely waits for meta is kept, and other keys keep unmatched
     * values.
     */
    private void setValueSilently(String key){if("genre".equals(key)&&meta!=null)fGenre="";}
    /**
     * Shows the options in a full-screen translucent dialog, with the current choice highlighted
     * and ticked. The panel is clickable so taps inside it are not passed to the backdrop, which
     * dismisses the dialog. The list height is the smaller of 60% of the screen and 44dp per row:
     * six vote options need 264dp and usually fit without scrolling.
     */
    private void openSelect(final String key){final List<Option>list=options(key);final Dialog d=new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);FrameLayout root=new FrameLayout(this);root.setBackgroundColor(0xb3000000);root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);LinearLayout p=new LinearLayout(this);p.setOrientation(LinearLayout.VERTICAL);p.setBackground(Ui.round(this,0xfa1d1f28,20,Ui.BORDER));p.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));p.setClickable(true);final ScrollView sv=new ScrollView(this);sv.setVerticalScrollBarEnabled(false);LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);sv.addView(box);String cur=value(key);int selectedIndex=0;for(int i=0;i<list.size();i++){final Option o=list.get(i);boolean active=o.value.equals(cur);if(active)selectedIndex=i;LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0);if(active)row.setBackground(Ui.round(this,0x290a84ff,12));row.addView(Ui.line(this,o.label,13,active?700:500,active?0xffffffff:Ui.TEXT2),new LinearLayout.LayoutParams(0,-2,1));if(active)row.addView(Ui.icon(this,"fa-solid fa-check",12,Ui.BLUE3));row.setOnClickListener(new View.OnClickListener(){public void onClick(View v){setValue(key,o.value);d.dismiss();}});box.addView(row,new LinearLayout.LayoutParams(-1,Ui.dp(this,44)));}final int rowH=Ui.dp(this,44);int height=Math.min((int)(getResources().getDisplayMetrics().heightPixels*.6f),rowH*list.size());p.addView(sv,new LinearLayout.LayoutParams(-1,height));FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER);fp.setMargins(Ui.dp(this,24),0,Ui.dp(this,24),0);root.addView(p,fp);
        // The scroll is posted so it runs after layout, when the ScrollView has a real height. The
        // selected row lands about three rows from the top: index 7 scrolls by 4 rows, and indexes
        // 0 to 3 do not scroll.
        root.setOnClickListener(new View.OnClickListener(){public void onClick(View v){d.dismiss();}});d.setContentView(root);d.show();final int y=Math.max(0,selectedIndex-3)*rowH;sv.post(new Runnable(){public void run(){sv.scrollTo(0,y);}});}
    /**
     * Restores every default, including the intent-only company filter, and clears the four number
     * inputs before searching again at once.
     */
    private void resetFilters(){fType="all";fGenre="";fCompany="";fCountry="";fLang="";fRating="";fVotes="";fSort="popularity";yearFrom.setText("");yearTo.setText("");runMin.setText("");runMax.setText("");styleTypes();updateSelects();submit();}
    /**
     * The cached metadata fills the genre, country and language lists right away. The network
     * result replaces it only when it contains `movie_genres`, so a failed or malformed reply
     * leaves the cached copy in place.
     */
    private void loadMeta(){ final JSONObject cached=Api.loadCache(this,"search_filters"); if(cached!=null){meta=cached;updateSelects();} Api.get("api/tmdb.php?action=search_filters",new Api.Callback(){public void done(JSONObject r,String e){if(r!=null&&r.has("movie_genres")){meta=r;Api.saveCache(SearchActivity.this,"search_filters",r);updateSelects();}}});}
    /**
     * Cancels any pending debounce, then rebuilds the parameter snapshot. The query and type are
     * added only when set, and `put()` skips empty fields.
     */
    private void submit(){handler.removeCallbacks(debounce);activeParams.clear();String q=input.getText().toString().trim();if(!q.isEmpty())activeParams.put("q",q);if(!fType.equals("all"))activeParams.put("type",fType);put("year_from",yearFrom.getText().toString().trim());put("year_to",yearTo.getText().toString().trim());
        // The badge counts only true filters, not the query, type or sort. For example,
        // year_from=2000 plus a genre gives 2, and the badge hides at 0.
        put("genre",fGenre);put("company",fCompany);put("country",fCountry);put("original_language",fLang);put("rating",fRating);put("votes",fVotes);put("runtime_min",runMin.getText().toString().trim());put("runtime_max",runMax.getText().toString().trim());if(!fSort.equals("popularity"))activeParams.put("sort",fSort);int n=0;for(String k:new String[]{"year_from","year_to","genre","company","country","original_language","rating","votes","runtime_min","runtime_max"})if(activeParams.containsKey(k))n++;filterNumber.setText(String.valueOf(n));filterNumber.setVisibility(n>0?View.VISIBLE:View.GONE);
        // The heading reflects what is being searched: a quoted query, popular content when
        // neither filters nor a type are set, or filter results otherwise.
        boolean hasFilters=n>0;if(!q.isEmpty()){heading.setText("نتائج البحث عن «"+q+"»");subheading.setText(hasFilters?"مطابقة الاسم والفلاتر المحددة":"أفلام ومسلسلات تطابق بحثك");}else if(!hasFilters&&!activeParams.containsKey("type")){heading.setText("الأكثر شعبية");subheading.setText("أفلام ومسلسلات تستحق المشاهدة");}else{heading.setText("نتائج الفلاتر");subheading.setText("محتوى مطابق لاختياراتك");}
        // Bumping `version` makes any response still pending for an older submit ignored. `busy`
        // is cleared so the new request can start even while the old one is unanswered. The grid
        // is emptied and filled with placeholder cards until page 1 arrives.
        version++;page=0;totalPages=1;totalResults=0;loaded=0;emptyRun=0;seen.clear();busy=false;clearPending();grid.removeAllViews();count.setText("");loadMore.setVisibility(View.GONE);skeletons();next();}
    /**
     * Leaves out null and empty values, so an empty field never appears as a blank URL parameter.
     */
    private void put(String key,String value){if(value!=null&&!value.isEmpty())activeParams.put(key,value);}
    /**
     * Adds four placeholder cards in two columns, with the poster height at 1.5 times the column
     * width to match real cards. They stay until the first response clears the grid.
     */
    private void skeletons(){int w=colWidth(2,16,12);for(int i=0;i<4;i++){LinearLayout s=new LinearLayout(this);s.setOrientation(LinearLayout.VERTICAL);View poster=new View(this);poster.setBackground(Ui.round(this,0xc72b2d37,18));s.addView(poster,new LinearLayout.LayoutParams(-1,Math.round(w*1.5f)));View line=new View(this);line.setBackground(Ui.round(this,0x14ffffff,6));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,Ui.dp(this,10));lp.topMargin=Ui.dp(this,12);s.addView(line,lp);View short1=new View(this);short1.setBackground(Ui.round(this,0x14ffffff,6));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(w/2,Ui.dp(this,10));sp.topMargin=Ui.dp(this,8);s.addView(short1,sp);s.setTag("skeleton");addToGrid(grid,s,2,Ui.dp(this,12),Ui.dp(this,22));}}
    /**
     * Infinite scroll starts only after the first page has produced at least one card and more
     * pages remain. The initial load and the empty case are left to `next()` and the Load More
     * button.
     */
    @Override protected void onNearBottom(){if(!busy&&page>0&&page<totalPages&&loaded>0)next();}
    /**
     * Requests page `page+1` using the frozen `activeParams`, with every value URL-encoded and
     * `type=all` added when no type is set. On page 1 the placeholders are cleared. On failure the
     * error state appears only when nothing is shown yet. Because `page` does not advance on
     * failure, Load More retries the same page.
     */
    private void next(){if(busy||page>=totalPages)return;busy=true;final int startVersion=version;final int nextPage=page+1;StringBuilder url=new StringBuilder("api/tmdb.php?action=advanced_search&page="+nextPage);if(!activeParams.containsKey("type"))url.append("&type=all");for(Map.Entry<String,String>e:activeParams.entrySet())url.append('&').append(e.getKey()).append('=').append(Uri.encode(e.getValue()));setLoadMoreBusy(true);Api.get(url.toString(),new Api.Callback(){public void done(JSONObject result,String error){if(startVersion!=version)return;busy=false;setLoadMoreBusy(false);if(nextPage==1){clearPending();grid.removeAllViews();}if(result==null){if(loaded==0){grid.removeAllViews();grid.addView(state("fa-solid fa-triangle-exclamation","تعذّر تحميل النتائج","تحقق من الاتصال ثم حاول مرة أخرى"));}return;}
        // The server's page number wins when present. `totalPages` is clamped to 1..500, so 0
        // becomes 1 and 800 becomes 500. Any media type other than "tv" counts as a movie, and the
        // key "type:id" keeps "movie:550" and "tv:550" separate while dropping repeats.
        page=result.optInt("page",nextPage);totalPages=Math.min(500,Math.max(1,result.optInt("total_pages",1)));totalResults=result.optInt("total_results",0);JSONArray a=result.optJSONArray("results");int added=0;for(int i=0;a!=null&&i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null){String type="tv".equals(o.optString("media_type"))?"tv":"movie";if(seen.add(type+":"+o.optInt("id"))){addToGrid(grid,card(o,type),2,Ui.dp(SearchActivity.this,12),Ui.dp(SearchActivity.this,22));added++;}}}
        // When the server marks its total as exact, the count shows it with grouping, so 12345
        // becomes "12,345". Otherwise the count shows how many cards have loaded.
        loaded+=added;emptyRun=added>0?0:emptyRun+1;if(result.optBoolean("count_is_exact")&&totalResults>0)count.setText(String.format(Locale.US,"%,d",totalResults)+" نتيجة");else if(loaded>0)count.setText(loaded+" نتيجة مطابقة");else count.setText("");
        // The no-results state appears only when nothing loaded and either the last page was
        // reached or four pages in a row added nothing.
        if(loaded==0&&(page>=totalPages||emptyRun>=4)){grid.removeAllViews();grid.addView(state("fa-regular fa-face-frown","لا توجد نتائج مطابقة","جرّب توسيع السنة أو إزالة أحد الفلاتر"));}
        // In "search" mode a page can add no new cards while later pages still do. In that case
        // the next page is fetched automatically, up to four empty pages in a row. For example,
        // pages 1 to 3 empty give emptyRun 3, so page 4 is fetched; if it is also empty, fetching
        // stops.
        boolean moreCandidates=added==0&&"search".equals(result.optString("mode"))&&page<totalPages&&emptyRun<4;
        // Load More stays hidden on the last page or when nothing has loaded. The auto-fetch runs
        // after `busy` was cleared above, so `next()` is not blocked by its own guard.
        loadMore.setVisibility(page>=totalPages||loaded<=0?View.GONE:View.VISIBLE);loadVisibleSoon();if(moreCandidates)next();}});}
    /**
     * A centred icon, title and body message, used for both the error and no-results states.
     */
    private View state(String icon,String title,String body){LinearLayout box=new LinearLayout(this);box.setOrientation(LinearLayout.VERTICAL);box.setGravity(Gravity.CENTER_HORIZONTAL);box.setPadding(Ui.dp(this,20),Ui.dp(this,46),Ui.dp(this,20),Ui.dp(this,46));box.addView(Ui.icon(this,icon,30,Ui.TEXT3));TextView h=Ui.text(this,title,14,700,Ui.TEXT2);h.setGravity(Gravity.CENTER);h.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,5));box.addView(h);TextView b=Ui.text(this,body,12,400,Ui.TEXT3);b.setGravity(Gravity.CENTER);box.addView(b);return box;}
    /**
     * Builds one result card: a 2:3 poster, or an image icon when the path is empty or the literal
     * "null". A kind badge sits top-left, and a rating pill appears bottom-right only when the
     * vote is above 0. The rating pill is forced left-to-right so the star and number keep their
     * order in RTL. The title falls back from `title` to `name`, and the year is the first four
     * characters of the release or first-air date. Tapping opens the details for this id and type.
     */
    private View card(JSONObject item,String type){final int id=item.optInt("id");LinearLayout c=new LinearLayout(this);c.setOrientation(LinearLayout.VERTICAL);final int w=colWidth(2,16,12),h=Math.round(w*1.5f);FrameLayout p=new FrameLayout(this);p.setBackground(Ui.round(this,0xc72b2d37,18,Ui.BORDER));Ui.clip(p,Ui.dp(this,18));String poster=item.optString("poster_path","");if(!poster.isEmpty()&&!"null".equals(poster)){ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.CENTER_CROP);p.addView(img,new FrameLayout.LayoutParams(-1,-1));enqueue(img,"https://image.tmdb.org/t/p/w342"+poster,w,h);}else p.addView(Ui.icon(this,"fa-regular fa-image",26,Ui.TEXT3),new FrameLayout.LayoutParams(-1,-1));String kind=type.equals("tv")?"مسلسل":"فيلم";TextView t=Ui.text(this,kind,11,800,0xffDBEAFE);t.setBackground(Ui.pill(this,0xdb070d16,0));t.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));FrameLayout.LayoutParams tp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.LEFT);tp.setMargins(Ui.dp(this,8),Ui.dp(this,8),0,0);p.addView(t,tp);double vote=item.optDouble("vote_average",0);if(vote>0){LinearLayout ratingBox=new LinearLayout(this);ratingBox.setGravity(Gravity.CENTER_VERTICAL);ratingBox.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);ratingBox.setBackground(Ui.pill(this,0xd6000000,0));ratingBox.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,5));ratingBox.addView(Ui.icon(this,"fa-solid fa-star",10,Ui.STAR));TextView rt=Ui.text(this,String.format(Locale.US,"%.1f",vote),11,800,Ui.STAR);rt.setPadding(Ui.dp(this,4),0,0,0);ratingBox.addView(rt);FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT);rp.setMargins(0,0,Ui.dp(this,8),Ui.dp(this,8));p.addView(ratingBox,rp);}c.addView(p,new LinearLayout.LayoutParams(-1,h));LinearLayout info=new LinearLayout(this);info.setOrientation(LinearLayout.VERTICAL);info.setPadding(Ui.dp(this,2),Ui.dp(this,10),Ui.dp(this,2),0);String title=item.optString("title",""); if(title.isEmpty())title=item.optString("name","بلا عنوان");TextView name=Ui.text(this,title,12,690,Ui.TEXT);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setLineSpacing(0,1.25f);info.addView(name);String date=item.optString("release_date","");if(date.isEmpty())date=item.optString("first_air_date","");String year=date.length()>=4?date.substring(0,4):"";TextView meta=Ui.text(this,(year.isEmpty()?"":year+"  •  ")+kind,11,400,Ui.TEXT3);meta.setPadding(0,Ui.dp(this,5),0,0);info.addView(meta);c.addView(info);c.setOnClickListener(new View.OnClickListener(){public void onClick(View v){Cards.openDetails(SearchActivity.this,id,type);}});return c;}
    /**
     * The label must stay child 0, because `setLoadMoreBusy()` finds the text by that index.
     */
    private View loadMoreButton(){LinearLayout b=new LinearLayout(this);b.setGravity(Gravity.CENTER);b.setBackground(Ui.primaryButton(this,14));b.setPadding(Ui.dp(this,24),0,Ui.dp(this,24),0);b.addView(Ui.text(this,"تحميل المزيد",11,800,0xffffffff));TextView ic=Ui.icon(this,"fa-solid fa-chevron-down",11,0xffffffff);ic.setPaddingRelative(Ui.dp(this,7),0,0,0);b.addView(ic);b.setOnClickListener(new View.OnClickListener(){public void onClick(View v){next();}});return b;}
    /**
     * Disabling the button while a page loads stops repeated taps, and `next()` also returns early
     * while `busy` is set.
     */
    private void setLoadMoreBusy(boolean on){((TextView)((LinearLayout)loadMore).getChildAt(0)).setText(on?"جارٍ التحميل...":"تحميل المزيد");loadMore.setEnabled(!on);}
    /**
     * Turns off the inherited header, because this screen adds its own search head to `root`.
     */
    @Override protected boolean showHeader(){return false;}@Override protected String navKey(){return "search";}
}
