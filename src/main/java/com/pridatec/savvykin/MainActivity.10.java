package com.pridatec.savvykin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;

/**
 * Screens are built in code and swapped into one page host. The active tab is kept in activeTab.
 */
public class MainActivity extends Activity implements BillingManager.Listener {
    /**
     * DARK_MOSS and INK share the same RGB value.
     */
    private static final int MOSS=Color.rgb(181,30,45);
    private static final int DARK_MOSS=Color.rgb(37,37,43);
    private static final int MINT=Color.rgb(255,237,234);
    private static final int INK=Color.rgb(37,37,43);
    private static final int MUTED=Color.rgb(96,91,95);
    private static final int CORAL=Color.rgb(166,28,41);
    private static final int LINE=Color.rgb(230,216,210);

    private AppState state;
    private int activeTab;

    /**
     * Adapts a single-method lambda to the spinner listener. Clearing the selection is ignored on
     * purpose, so only a real position change reaches the action.
     */
    static final class SimpleItemSelected implements AdapterView.OnItemSelectedListener {
        interface Action { void run(int position); }
        private final Action action;
        SimpleItemSelected(Action action) { this.action=action; }
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { action.run(position); }
        @Override public void onNothingSelected(AdapterView<?> parent) { }
    }

    private View cartLine(Models.CartLine line) {
        // The offer can be null when the product has no entry for the selected store. The code
        // below checks for that before reading any price.
        Models.Product product=state.product(line.productId); Models.Offer offer=product.offer(state.selectedStoreId);
        LinearLayout box=card(); LinearLayout header=row(); ImageView img=new ImageView(this);
        // Items the user entered show the app mark instead of a catalog photo. The same resource
        // goes to the preview.
        int image=state.manualItems.containsKey(product.id) ? R.drawable.justmypick_mark : productImageRes(product.id);
        img.setImageResource(image); img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setContentDescription("Package photo of "+product.displayName());
        makeBundledPhotoPreviewable(img, product.displayName(), image);
        header.addView(img,new LinearLayout.LayoutParams(dp(72),dp(72)));
        LinearLayout names=column(); names.setPadding(dp(10),0,0,0); names.addView(text(product.displayName(),17,INK,true));
        names.addView(text(state.manualItems.containsKey(product.id) ? "Your item · User-entered price" : product.pack+" • "+SampleData.details(product.id).barcode,13,MUTED,false));
        header.addView(names,new LinearLayout.LayoutParams(0,-2,1f)); box.addView(header);
        // The checked state is set before the listener is attached, so drawing the row never
        // writes to storage.
        CheckBox picked=new CheckBox(this); picked.setText("Picked up"); picked.setTextColor(INK); picked.setTextSize(15); picked.setMinHeight(dp(48)); picked.setContentDescription("Picked up "+product.name); picked.setChecked(state.checkedItems.contains(product.id));
        // Every toggle is saved right away. Only checking an item, not unchecking it, is announced
        // to accessibility services.
        picked.setOnCheckedChangeListener((b,c)->{ if(c)state.checkedItems.add(product.id); else state.checkedItems.remove(product.id); state.persistCart(); if(c)b.announceForAccessibility(product.name+" checked off"); });
        box.addView(picked);
        // The price is per unit times quantity, so 2.49 × 3 shows as 7.47. A missing offer and an
        // unavailable offer both fall through to the warning line.
        if(offer!=null&&offer.available()) box.addView(text(MoneyMath.dollars(offer.inStorePrice*line.quantity)+" • "+safe(offer.aisle,"Aisle unavailable")+" • "+safe(offer.shelf,"Shelf unavailable"),14,INK,true));
        else box.addView(text(state.manualItems.containsKey(product.id) ? "No price entered for this store" : "Not available at this store",14,CORAL,true));
        LinearLayout actions=row(); Button minus=smallButton("−"),plus=smallButton("+"),remove=smallButton("Remove"); TextView qty=text("  "+line.quantity+"  ",17,INK,true);
        minus.setContentDescription("Decrease quantity of "+product.name); plus.setContentDescription("Increase quantity of "+product.name); remove.setContentDescription("Remove "+product.name+" from list");
        // The click listener cannot throw checked exceptions, so JSON failures are rethrown
        // unchecked. The cart and the navigation are both redrawn so the counts stay in step.
        minus.setOnClickListener(v->{try{state.changeQuantity(line.productId,-1);showCart();updateNav();}catch(JSONException e){throw new RuntimeException(e);}});
        plus.setOnClickListener(v->{try{state.changeQuantity(line.productId,1);showCart();updateNav();}catch(JSONException e){throw new RuntimeException(e);}});
        remove.setOnClickListener(v->{try{state.remove(line.productId);showCart();updateNav();}catch(JSONException e){throw new RuntimeException(e);}});
        // The weighted Space takes the leftover width and pushes Remove to the far edge.
        actions.addView(minus);actions.addView(qty);actions.addView(plus);View gap=new Space(this);actions.addView(gap,new LinearLayout.LayoutParams(0,1,1f));actions.addView(remove);box.addView(actions);
        if(state.manualItems.containsKey(product.id)){Button edit=secondaryButton("Edit item & price");edit.setOnClickListener(v->editManualItem(product.id));box.addView(edit);}
        return box;
    }

    private void showCompare() {
        // Without premium, the page stops at the upsell card. The button label depends on whether
        // a trial can still start.
        clearPageHost(); if(!state.hasPremium(System.currentTimeMillis())){LinearLayout p=beginPage("Compare complete lists","Find which chosen store gives your entire checklist the best value.");LinearLayout c=card();c.setGravity(Gravity.CENTER);c.addView(text("PREMIUM",13,DARK_MOSS,true));c.addView(text("Full-list store comparison",24,INK,true));c.addView(text("Compare every matching item, tax estimate, stock signal, alternative, and total difference.",14,MUTED,false));Button b=primaryButton(state.canStartTrial()?"Start 14-Day Free Trial":"See Premium options");b.setOnClickListener(v->showPremium());c.addView(b);p.addView(c);return;}
        // An empty cart ends the page before the store pickers, because there is nothing to total.
        LinearLayout p=beginPage("Compare two store lists","Same checklist, store by store, with exact matches and clear alternatives.");if(state.cart.isEmpty()){LinearLayout c=card();c.addView(text("Add items first",22,INK,true));c.addView(text("Your comparison will use the same products and pack sizes.",14,MUTED,false));p.addView(c);return;}
        // Spinners call onItemSelected when they first lay out. The id comparison stops that first
        // call from rebuilding the page again and again. The position is read as an index into
        // SampleData.STORES, so the spinner entries must keep that order. Difference is main minus
        // comparison: main 52.10 and comparison 48.60 give 3.50, credited to the comparison store.
        // A per-item line shows only when both stores have an available offer. For example, (3.99
        // − 3.49) × 2 gives "Save $1.00" at the comparison store.
        LinearLayout pickers=card();Spinner main=storeSpinner(state.selectedStoreId),comparison=storeSpinner(state.comparisonStoreId);main.setOnItemSelectedListener(new SimpleItemSelected(pos->{String id=SampleData.STORES.get(pos).id;if(!id.equals(state.selectedStoreId)){state.selectedStoreId=id;showCompare();}}));comparison.setOnItemSelectedListener(new SimpleItemSelected(pos->{String id=SampleData.STORES.get(pos).id;if(!id.equals(state.comparisonStoreId)){state.comparisonStoreId=id;showCompare();}}));pickers.addView(text("Main store",12,MUTED,true));pickers.addView(main);pickers.addView(text("Comparison store",12,MUTED,true));pickers.addView(comparison);p.addView(pickers);Models.CartSummary base=state.summary(state.selectedStoreId),other=state.summary(state.comparisonStoreId);double difference=base.total-other.total;LinearLayout winner=card();String heading=difference>0?SampleData.store(state.comparisonStoreId).shortName+" saves "+MoneyMath.dollars(difference):difference<0?SampleData.store(state.selectedStoreId).shortName+" saves "+MoneyMath.dollars(-difference):"Both lists have the same estimate";winner.addView(text(heading,22,difference==0?INK:MOSS,true));winner.addView(labeled(SampleData.store(state.selectedStoreId).shortName,MoneyMath.dollars(base.total)));winner.addView(labeled(SampleData.store(state.comparisonStoreId).shortName,MoneyMath.dollars(other.total)));winner.addView(text(SampleData.store(state.selectedStoreId).miles+" mi / "+SampleData.store(state.selectedStoreId).minutes+" min  vs  "+SampleData.store(state.comparisonStoreId).miles+" mi / "+SampleData.store(state.comparisonStoreId).minutes+" min",13,MUTED,false));p.addView(winner);p.addView(sectionTitle("Item-by-item difference"));for(Models.CartLine line:state.cart.values()){Models.Product product=state.product(line.productId);Models.Offer a=product.offer(state.selectedStoreId),b=product.offer(state.comparisonStoreId);LinearLayout c=card();LinearLayout h=row();ImageView i=new ImageView(this);i.setImageResource(productImageRes(product.id));i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);i.setContentDescription("Package photo of "+product.displayName());h.addView(i,new LinearLayout.LayoutParams(dp(64),dp(64)));TextView t=text(product.displayName()+" • "+product.pack+"\n"+SampleData.details(product.id).barcode,14,INK,true);t.setPadding(dp(10),0,0,0);h.addView(t,new LinearLayout.LayoutParams(0,-2,1f));c.addView(h);c.addView(text(offerText(SampleData.store(state.selectedStoreId),a)+"\n"+offerText(SampleData.store(state.comparisonStoreId),b),13,MUTED,false));if(a!=null&&b!=null&&a.available()&&b.available()){double d=(a.inStorePrice-b.inStorePrice)*line.quantity;String msg=d>0?"Save "+MoneyMath.dollars(d)+" at "+SampleData.store(state.comparisonStoreId).shortName:d<0?"Save "+MoneyMath.dollars(-d)+" at "+SampleData.store(state.selectedStoreId).shortName:"Same price";c.addView(text(msg,13,d==0?MUTED:MOSS,true));}p.addView(c);}p.addView(text("Accuracy notice: List totals and savings are estimates. A price difference may be slight or material because stores, channels, loyalty eligibility, promotions, taxes, stock, and update times can differ. Confirm identical barcodes and package sizes, then verify final prices at checkout.",12,MUTED,false));
    }

    private void showSavings() {
        // The "any" flag makes the empty-coupon card appear only when no coupon matches the
        // selected store.
        clearPageHost(); Models.Store store=SampleData.store(state.selectedStoreId);LinearLayout p=beginPage("Savings & history","Saved lists on this phone, plus clearly labeled demo offers.");LinearLayout heading=card();heading.addView(sectionTitle("Coupons at "+store.shortName));heading.addView(text("Offers shown here are demo examples. Confirm eligibility, expiration, and redemption in the retailer’s official app before checkout.",12,MUTED,false));p.addView(heading);boolean any=false;for(Models.Coupon coupon:SampleData.COUPONS)if(coupon.storeId.equals(store.id)){any=true;LinearLayout c=card();c.addView(text(coupon.title,18,MOSS,true));c.addView(text(coupon.detail,14,INK,false));c.addView(text(coupon.expires,12,MUTED,true));p.addView(c);}if(!any){LinearLayout c=card();c.addView(text("No available coupons or promo codes",17,INK,true));c.addView(text("No demo offer is listed for this store. Check the retailer’s official channel for live offers.",13,MUTED,false));p.addView(c);}
        // Restoring a saved list first merges its custom items into a copy of the current ones and
        // checks the 1000-entry cap. Only then does it clear anything, so a rejected restore
        // leaves the current list, checks and custom items as they were. A saved custom item
        // replaces a current one with the same key.
        p.addView(sectionTitle("Saved shopping-list history"));List<Models.Receipt> lists=state.savedLists();if(lists.isEmpty())p.addView(text("No saved lists yet. Add items, then choose Save this shopping list from the List tab.",14,MUTED,false));p.addView(text("Saved lists preserve quantities. Totals use your entered prices or clearly labeled demonstration catalog prices. They are not historical retailer receipts.",12,CORAL,true));for(Models.Receipt saved:lists){LinearLayout c=card();c.addView(text(saved.storeName+" • "+saved.dateLabel,17,INK,true));c.addView(text(saved.lines.size()+" items • "+MoneyMath.dollars(saved.total),14,MUTED,false));Button reuse=secondaryButton("Use this list today");reuse.setOnClickListener(v->{try{Map<String,ManualItems.Item> restored=new LinkedHashMap<>(state.manualItems);restored.putAll(saved.manualItems);if(restored.size()>1000){Toast.makeText(this,"Too many saved custom items. Export your data before clearing older lists.",Toast.LENGTH_LONG).show();return;}state.cart.clear();state.checkedItems.clear();state.manualItems.clear();state.manualItems.putAll(restored);for(Models.ReceiptLine line:saved.lines)state.cart.put(line.productId,new Models.CartLine(line.productId,line.quantity));state.selectedStoreId=saved.storeId;state.persistCart();Toast.makeText(this,"Previous list loaded for today.",Toast.LENGTH_SHORT).show();activeTab=1;renderTab();}catch(JSONException e){throw new RuntimeException(e);}});c.addView(reuse);p.addView(c);}
    }

    /**
     * Returns the first line whose product id matches, or null when the receipt has none.
     */
    private Models.ReceiptLine receiptLine(Models.Receipt receipt,String productId){for(Models.ReceiptLine line:receipt.lines)if(line.productId.equals(productId))return line;return null;}

    /**
     * Throws JSONException to its caller. The click handlers inside rethrow it unchecked instead.
     */
    private void showProfile() throws JSONException{
        // The name uses first plus last, then the older single profile_name, then "Local shopper".
        // The address uses the structured fields, then profile_address. A saved time of 0 means
        // never saved, so no timestamp line is shown. The date format is fixed to the US locale.
        clearPageHost(); long now=System.currentTimeMillis();LinearLayout p=beginPage("Your JustMyPick","Profile, stores, membership, and prototype data notes.");LinearLayout profile=card();profile.addView(sectionTitle("Profile saved ✓"));String first=state.preferenceString("profile_first_name","").trim(),last=state.preferenceString("profile_last_name","").trim(),name=(first+" "+last).trim();if(name.isEmpty())name=state.preferenceString("profile_name","Local shopper");String address=new ProfileAddress(state.preferenceString("profile_street",""),state.preferenceString("profile_unit",""),state.preferenceString("profile_city",""),state.preferenceString("profile_state",""),state.preferenceString("profile_zip","")).fullAddress();if(address.isEmpty())address=state.preferenceString("profile_address","Address not added");profile.addView(text(name,18,INK,true));profile.addView(text(state.preferenceString("profile_email","Email not added"),14,INK,false));profile.addView(text(state.preferenceString("profile_phone","Phone not added"),14,INK,false));profile.addView(text(address,14,MUTED,false));long saved=state.prefs.getLong("profile_saved_at",0);if(saved>0)profile.addView(text("Last saved "+new SimpleDateFormat("MMM d, yyyy 'at' h:mm a",Locale.US).format(new Date(saved)),12,MOSS,true));p.addView(profile);
        // Membership status is checked in order: subscription, active trial, ended trial, then
        // trial available. "now" is read once so all checks use the same instant. The sound switch
        // writes its preference directly without redrawing. A null drive time gets its own label,
        // and an empty website URL adds no button. Onboarding state is reset before the onboarding
        // screen opens.
        Button cloud=secondaryButton("Cloud account, backup & privacy");cloud.setOnClickListener(v->showCloudAccount());p.addView(cloud);Switch sound=new Switch(this);sound.setText("Optional celebration sounds");sound.setTextColor(INK);sound.setTextSize(15);sound.setMinHeight(dp(48));sound.setChecked(state.preferenceBoolean("sound_enabled",false));sound.setOnCheckedChangeListener((b,c)->state.prefs.edit().putBoolean("sound_enabled",c).apply());p.addView(sound);LinearLayout membership=card();membership.addView(sectionTitle("Membership"));String status=state.subscriptionActive(now)?"JustMyPick Premium active":state.trialActive(now)?"Premium trial • "+state.trialDaysRemaining(now)+" day(s) remaining":state.trialExpired(now)?"Free plan • trial ended":"Free plan • trial available";membership.addView(text(status,18,state.hasPremium(now)?MOSS:INK,true));membership.addView(text("Premium adds full-list store comparison, saved-list history, weekly price changes, list reuse, alternatives, and deeper budget insights.",13,MUTED,false));Button manage=primaryButton(state.hasPremium(now)?"View Premium details":"Explore Premium");manage.setOnClickListener(v->showPremium());membership.addView(manage);p.addView(membership);LinearLayout access=card();access.addView(sectionTitle("Your nearby store suggestions"));List<NearbyStoreClient.StoreResult> nearby=savedNearbyStores();if(nearby.isEmpty())access.addView(text("No nearby stores saved yet.",14,MUTED,false));for(NearbyStoreClient.StoreResult store:nearby){String eta=store.driveMinutes==null?"drive time unavailable":"about "+store.driveMinutes+" min drive";access.addView(text(store.name+" • "+String.format(Locale.US,"%.1f mi",store.miles)+" • "+eta,15,INK,true));access.addView(text(store.address+" • "+store.hours+" • "+store.provider,12,MUTED,false));if(!store.websiteUrl.isEmpty()){Button site=secondaryButton("View retailer website in JustMyPick");site.setOnClickListener(v->openRetailerWebsiteInApp(store));access.addView(site);}access.addView(spacer(8));}access.addView(text("Free OpenStreetMap directory • © OpenStreetMap contributors. Miles are straight-line and drive minutes are visibly labeled estimates. Retailer websites open inside JustMyPick and may require you to select the saved branch or sign in before showing its location-specific catalog.",11,MUTED,false));Button change=secondaryButton("Update profile and nearby stores");change.setOnClickListener(v->{try{showOnboarding();}catch(JSONException e){throw new RuntimeException(e);}});access.addView(change);p.addView(access);LinearLayout about=card();about.addView(sectionTitle("Prototype status"));about.addView(text("Nearby-store discovery uses Android, U.S. Census, and OpenStreetMap address fallbacks plus two independent OpenStreetMap store directories with cached results. Product search checks cited public retailer pages for saved real stores and withholds unconfirmed availability and stock. Opening a retailer website does not import its full catalog. Shopping-list and full-store Compare prices remain separate demonstration data until an authorized retailer feed is connected. Product AI only sends product context and the question to the configured backend.",13,MUTED,false));p.addView(about);LinearLayout legal=card();legal.setBackground(rounded(MINT,18,LINE,1));legal.addView(sectionTitle("Accuracy & verification"));legal.addView(text("JustMyPick combines retailer webpages, community catalogs, AI-assisted research, cached data, and estimates. Information can be missing, delayed, outdated, location-specific, member-only, or different from the physical item and checkout price. Differences may be small or material. Always confirm the barcode/GTIN, brand, package size, selected store, promotion terms, availability, taxes, and final retailer receipt before purchasing.",13,INK,false));legal.addView(text("JustMyPick is a shopping and budgeting aid; it does not guarantee price, inventory, product specifications, savings, coupon eligibility, aisle location, tax, or product availability.",12,CORAL,true));p.addView(legal);Button onboarding=secondaryButton("Restart onboarding");onboarding.setOnClickListener(v->{try{state.restartOnboarding();showOnboarding();}catch(JSONException e){throw new RuntimeException(e);}});p.addView(onboarding);
    }
}
