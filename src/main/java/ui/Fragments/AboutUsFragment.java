/*
 * Builds the about screen: onCreateView inflates the layout, applies fonts from the assets, and
 * fills the description and title texts by the app type read from SettingsManager. It also wires a
 * back button and two buttons that hand off to EmailManager. The inflated view and the inherited
 * buttonBack are kept in fields so that viewWillAppear, called each time the screen is shown, can
 * toggle the back button against BaseActivity's back history and scroll the text to the top.
 * viewWillAppear checks both fields for null, so calling it before onCreateView does nothing.
 */
package ui.Fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import background.EmailManager;
import background.SettingsManager;

import com.brinovik.brinovik.R;

import tools.Enumerators.AppType;

import ui.Activities.BaseActivity;

/**
 * Fragment that shows information about the app with content feedback and technical support mail buttons.
 */
public class AboutUsFragment extends BaseFragment
{
    /**
     * Root of the inflated layout; it stays null until onCreateView runs, and viewWillAppear skips
     * its scroll step while it is null.
     */
    private View view = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_about_us, container, false);
        
        // Set new font for navigation bar title
        TextView navigationBarTitle = (TextView) view.findViewById(R.id.navigationbar_title);
        // The navigation font is loaded from the activity's assets and reused for the title and
        // the back button; createFromAsset throws if the asset file is missing.
        Typeface fontNavigationBar = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Book.ttf");
        navigationBarTitle.setTypeface(fontNavigationBar);
        
        // Setup back button
        buttonBack = (Button) view.findViewById(R.id.button_back);
        // buttonBack is the inherited field, assigned here so viewWillAppear can later show or
        // hide it.
        buttonBack.setTypeface(fontNavigationBar);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check repeats the visibility rule from viewWillAppear, so a tap does nothing
                // when BaseActivity has no earlier screen.
                if (BaseActivity.getInstance().canGoBack())
                {
                    BaseActivity.getInstance().goBack();
                }
            }
        });
        
        // Set about us text according to app type
        TextView textView = (TextView) view.findViewById(R.id.textView_text);
        // The description is chosen by app type: AppTypeGMT and AppTypeGM have their own texts,
        // and every other type, AppTypeLNG included, gets the last one. Each text uses two
        // newlines as a paragraph break inside the TextView.
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGMT)
        {
            textView.setText("Gas Matters Today is a global gas and LNG news and analysis service that addresses the commercial imperatives of the industry.\n\n"
                    + "Drawing on Meridian Energy Insight’ 25 years of industry experience, thought leadership and consulting expertise, " +
                    "Gas Matters Today delivers daily insight and original perspective on the most important developments in the global gas, LNG and wider energy industry. " +
                    "Gas Matters Today provides you with all the latest information you need to make informed and strategic business decisions.\n\n" +
                    "Meridian Energy Insight understands the commercial challenges and opportunities in the global natural gas industry, " +
                    "and our Information Service suite can help you assess business risks across the gas value chain.");
        }
        else if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM)
        {
        	textView.setText("Gas Matters delivers the latest news, analysis and commentary across the global gas and LNG industry, making it an essential tool for senior decision makers and industry professionals.\n\n" +
        			"Drawing on Meridian Energy Insight’ 25 years of industry experience, thought leadership and consulting expertise, Gas Matters delivers articles on topical issues and developments facing the industry complete with monthly round-ups.\n\n" +
        			"The Gas Matters app allows users to view and search the article database back to 1993 with the ability to extensively filter results. " +
        			"This powerful resource gives context to the key business risks and opportunities in the natural gas sector and beyond - power, emissions, oil, renewables and LNG.\n\n" +
        			"Subscribers can search the app by category, region and date, select their favourite articles and view them with or without an internet connection. " +
        			"Gas Matters is part of the Meridian Energy Insight Information Service suite which also includes LNG Business Review, Gas Matters Today and the Meridian Energy Insight Data Services.");
        }
        else
        {
        	textView.setText(
        			"LNG Business Review delivers commercial insight into today’s global LNG business and provides an indispensable tool for professionals involved in all aspects of the LNG value chain.\n" +
        			"· Written by Meridian Energy Insight’ network of LNG specialists who combine more than 500 years of experience in the energy industry\n" +
        			"· Analyses the issues LNG managers are facing today and in the future\n" +
        			"· In-depth research based on interviews, market and company analysis and primary data\n" +
        			"· Thought leadership and insights from leading LNG industry figures\n" +
        			"· Examination of underlying energy trends\n" +
        			"· Full access to the online archive as far back as 2004\n\n" +
        			"Key Features\n" +
        			"· Global LNG Projects\n" +
        			"· Project development and commercial operations\n" +
        			"· Contract and portfolio management\n" +
        			"· Pricing, supply and demand analyses");
        }
        
        // Setup new font for app name and company name texts
        Typeface font = Typeface.createFromAsset(BaseActivity.getInstance().getAssets(), "ApexNew-Medium.ttf");
        // Both title views share the medium-weight font; only the first one gets its text set
        // below, and the second keeps the text from the layout.
        TextView textViewTitle1 = (TextView) view.findViewById(R.id.textView_app_name);
        TextView textViewTitle2 = (TextView) view.findViewById(R.id.textView_gas_strategies);
        textViewTitle1.setTypeface(font);
        textViewTitle2.setTypeface(font);
            
        // Set app name according to app type
        if (SettingsManager.getInstance().getAppType() == AppType.AppTypeGM)
        {
            // These branches test AppTypeGM and AppTypeLNG and fall back to the GMT name, which is
            // a different order from the description branches above. An app type outside the three
            // would get the last description with the GMT title.
            textViewTitle1.setText("Gas Matters ");
        }
        else if (SettingsManager.getInstance().getAppType() == AppType.AppTypeLNG)
        {
            textViewTitle1.setText("LNG Business Review ");
        }
        else
        {
            textViewTitle1.setText("Gas Matters Today ");
        }
        
        // Setup content feedback button
        Button buttonContentFeedback = (Button) view.findViewById(R.id.button_aboutus_content_feedback);
        // Both email buttons use the same medium font as the titles.
        buttonContentFeedback.setTypeface(font);
        buttonContentFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Composing the feedback message is left to EmailManager, which receives the
                // current activity from BaseActivity.getInstance().
                EmailManager.showContentFeedback(BaseActivity.getInstance());
            }
            
        });
        
        // Setup technical support button
        Button buttonTechnicalSupport = (Button) view.findViewById(R.id.button_aboutus_technical_support);
        buttonTechnicalSupport.setTypeface(font);
        buttonTechnicalSupport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Same hand-off as the feedback button, but for the technical support message.
                EmailManager.showTechnicalSupport(BaseActivity.getInstance());
            }
            
        });
        
        // The returned view is also held in the field so later viewWillAppear calls can reach the
        // scroll view.
        return view;
    }
    
    /**
     * Runs every time the fragment is shown, not only once. The back button therefore follows the
     * current history depth, and a text scrolled on an earlier visit restarts at the top through
     * fullScroll(FOCUS_UP) on the scroll view.
     */
    @Override
    public void viewWillAppear()
    {
        // Only show back button when it's possible to go back
        if (buttonBack != null)
        {
            if (BaseActivity.getInstance().canGoBack())
            {
                buttonBack.setVisibility(View.VISIBLE);
            }
            else
            {
                buttonBack.setVisibility(View.GONE);
            }
        }
        
        // Scroll to top
        if (view != null)
        {
            ((ScrollView) view.findViewById(R.id.scrollview_about)).fullScroll(ScrollView.FOCUS_UP);
        }
    }
}
