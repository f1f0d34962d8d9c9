/*
 * Runs a waterfall over the adapters of one kind. A request walks the list from the start using
 * next, and asked marks the adapter whose answer it waits for. Adapters answer through
 * requestSuccess or requestError, or bannerLoaded or bannerLoadFailed; an answer from any other
 * adapter is ignored, and an error moves on to the following one. Ready ads are judged fresh or
 * expired from each adapter's load timestamps. For banners, the tier keeps the parent view and the
 * adapter whose view is shown.
 */
package com.cyreno.advertising;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapters of one kind (interstitial, rewarded or banner) in the configured order. A request
 * goes down the order until an adapter has an ad; display shows the first ready one.
 */
public class MWAdTier
{
    private final MWAdNetController controller;
    private final ArrayList<MWAdNetAdapter> adapters = new ArrayList<>();
    /**
     * Set back to 0 by request() and showBanner().
     */
    private int next;                        // Index of the adapter to ask after the current one
    /**
     * Null when nothing is awaited; answers from other adapters are then ignored.
     */
    private MWAdNetAdapter asked;            // The adapter whose answer the request waits for
    private ViewGroup bannerParent;
    private MWAdNetAdapter bannerShown;

    MWAdTier(MWAdNetController controller)
    {
        this.controller = controller;
    }

    void add(MWAdNetAdapter adapter)
    {
        adapters.add(adapter);
    }

    /**
     * Returns the list itself, in config order.
     */
    public List<MWAdNetAdapter> getAdapters()
    {
        return adapters;
    }

    /**
     * Asks the usable adapters in order until one has an ad or starts loading one. A failed load
     * moves on to the next. Returns false when no adapter is left to ask.
     */
    public boolean request()
    {
        next = 0;
        return requestNext();
    }

    private boolean requestNext()
    {
        // Cleared first, so that a pass where every adapter is skipped leaves nothing awaited.
        asked = null;
        while(next < adapters.size())
        {
            MWAdNetAdapter adapter = adapters.get(next++);
            if(adapter.unusable)
                continue;

            // A ready, fresh ad ends the pass without a new load; a ready but expired ad is loaded
            // again.
            if(adapter.isAdReady() && !expired(adapter))
                return true;

            // activeTier and asked are set before request(), so an answer given inside request()
            // is still matched to this tier and this adapter.
            adapter.activeTier = this;
            adapter.requestErrorMsg = null;
            adapter.requestStartTime = System.currentTimeMillis();
            asked = adapter;
            if(adapter.request())
                return true;
        }
        asked = null;
        Log.d(MWAdNetController.TAG, "no adapter left to ask");
        return false;
    }

    void requestSuccess(MWAdNetAdapter adapter)
    {
        // The chain ends here; later answers are ignored.
        if(adapter == asked)
            asked = null;
    }

    void requestError(MWAdNetAdapter adapter)
    {
        // Example: with adapters A, B and C, an error from A asks B, and an error from B asks C.
        if(adapter == asked)
            requestNext();
    }

    private boolean expired(MWAdNetAdapter adapter)
    {
        // Example: requestStartTime 1,000,000, responseTime 2,000 and a current time of 4,602,000
        // give an age of 3,600,000 ms, which reaches 60 × 60000, so the ad is expired.
        long age = System.currentTimeMillis() - (adapter.requestStartTime + adapter.responseTime);
        // The L suffix keeps the multiplication in long.
        return age >= adapter.getAdExpirationTime() * 60000L;
    }

    public boolean isAdReady()
    {
        for(MWAdNetAdapter adapter : adapters)
        {
            // Unlike display(), this only checks and leaves expired ads in place.
            if(!adapter.unusable && adapter.isAdReady() && !expired(adapter))
                return true;
        }
        return false;
    }

    /**
     * Shows the first ready adapter whose ad is younger than its expiration time; an older ad is
     * expired on the way.
     */
    public boolean display()
    {
        for(MWAdNetAdapter adapter : adapters)
        {
            if(adapter.unusable || !adapter.isAdReady())
                continue;

            if(expired(adapter))
            {
                adapter.expireAd();
                continue;
            }

            adapter.activeTier = this;
            adapter.displayTime = System.currentTimeMillis();
            // On false, the loop goes on to the next ready adapter.
            if(adapter.display())
                return true;
        }
        return false;
    }

    /**
     * Loads a banner from the first usable adapter that supports banners and puts it into parent.
     * A failed load moves on to the next adapter.
     */
    public boolean showBanner(ViewGroup parent)
    {
        // Kept for bannerLoaded, which adds the view to it.
        bannerParent = parent;
        next = 0;
        return requestBanner();
    }

    private boolean requestBanner()
    {
        asked = null;
        while(next < adapters.size())
        {
            MWAdNetAdapter adapter = adapters.get(next++);
            if(adapter.unusable || !adapter.supportsBanners())
                continue;

            adapter.activeTier = this;
            adapter.requestStartTime = System.currentTimeMillis();
            asked = adapter;
            // Loads with the controller's activity; true means the load started, false moves on at
            // once.
            if(adapter.getBanner(controller.activity))
                return true;
        }
        asked = null;
        Log.d(MWAdNetController.TAG, "no banner adapter left to ask");
        return false;
    }

    void bannerLoaded(MWAdNetAdapter adapter)
    {
        // A load that ends after the tier has moved past this adapter is dropped.
        if(adapter != asked)
            return;
        asked = null;

        // The banner shown before goes first: the adapter may hand over its new view in place of it.
        clearBanner();

        View view = adapter.getBannerView();
        // With no view, nothing is shown and bannerShown stays null after the clear above.
        if(view == null)
            return;
        // Android refuses to add a view that still has a parent, so it is detached first.
        if(view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        bannerParent.addView(view);
        bannerShown = adapter;
    }

    void bannerLoadFailed(MWAdNetAdapter adapter)
    {
        // A failure from the awaited adapter moves on to the next banner adapter.
        if(adapter == asked)
            requestBanner();
    }

    /**
     * Takes the shown banner out of the app's view; its adapter counts the display.
     */
    public void clearBanner()
    {
        // Does nothing when no banner is shown, so calling it twice is harmless.
        if(bannerShown == null)
            return;
        bannerShown.clearBanner();
        bannerShown = null;
    }
}
