/*
 * Supplies a fixed catalogue of injection points for a Guice AnnotationDatabase subclass: each
 * fill method receives a collection owned by the caller and adds hard-coded entries to it,
 * returning nothing. Field and constructor data are nested as annotation name, then fully
 * qualified class name, then a set of member names or signatures. Two flat sets list every class
 * with an injection point and every type name treated as bindable. The methods share no state, so
 * they can be called in any order, but the class list must stay in step with the class keys
 * written by the field and constructor methods. Only the bindable set reads runtime state, through
 * FragmentUtil's two flags.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Has no fields, so an instance keeps nothing between calls. Every answer is rebuilt from literals
 * each time a fill method runs, with fresh HashSet instances, so no two classes share a set
 * object.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
    /**
     * Fills two annotation buckets, Guice's Inject and RoboGuice's InjectView, each mapping a
     * class name to the simple names of its annotated fields. Buckets already in the argument are
     * reused rather than replaced, so entries for other classes survive. A class key written here
     * does replace any set already stored for it instead of merging with it. A null argument fails
     * with NullPointerException on the first get.
     */
    public void fillAnnotationClassesAndFieldsNames(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        // Kept in a variable and reassigned at the InjectView step, so the lookup and the insert
        // for each bucket use the same key string.
        String annotationClassName = "com.google.inject.Inject";

        // Looks the bucket up first, so one already in the map is added to rather than discarded.
        Map<String,Set<String>> mapClassWithInjectionNameToFieldSet = 
            mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);

        // Get-or-create: an empty HashMap is made and stored only when no bucket exists. It is
        // stored before it is filled, and the outer map holds the same reference, so every later
        // put here is visible through the caller's map.
        if(mapClassWithInjectionNameToFieldSet == null) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
                                                                   mapClassWithInjectionNameToFieldSet);
        }
            
        // Each class gets its own new HashSet. Field names are bare member names such as
        // fileResourceManager, while the key is the fully qualified class name, so a lookup must
        // use the full name.
        Set<String> navigationBoxFragmentFieldNames = new HashSet<String>();
        navigationBoxFragmentFieldNames.add("fileResourceManager");
        navigationBoxFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.NavigationBoxFragment",
                                                navigationBoxFragmentFieldNames);

        Set<String> selectCrisisResponseTeamDialogFragmentFieldNames = new HashSet<String>();
        selectCrisisResponseTeamDialogFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.SelectCrisisResponseTeamDialogFragment",
                                                selectCrisisResponseTeamDialogFragmentFieldNames);

        Set<String> assetResourceManagerFieldNames = new HashSet<String>();
        assetResourceManagerFieldNames.add("context");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.config.AssetResourceManager",
                                                assetResourceManagerFieldNames);

        Set<String> selectOrgUnitDialogFragmentFieldNames = new HashSet<String>();
        selectOrgUnitDialogFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.SelectOrgUnitDialogFragment",
                                                selectOrgUnitDialogFragmentFieldNames);

        Set<String> contentOnlineFragmentFieldNames = new HashSet<String>();
        contentOnlineFragmentFieldNames.add("authenticationContext");
        contentOnlineFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.ContentOnlineFragment",
                                                contentOnlineFragmentFieldNames);

        Set<String> crisisResponseTeamFragmentFieldNames = new HashSet<String>();
        crisisResponseTeamFragmentFieldNames.add("fileResourceManager");
        crisisResponseTeamFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.CrisisResponseTeamFragment",
                                                crisisResponseTeamFragmentFieldNames);

        Set<String> mailboxServiceFieldNames = new HashSet<String>();
        mailboxServiceFieldNames.add("authenticationContext");
        mailboxServiceFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.messaging.MailboxService",
                                                mailboxServiceFieldNames);

        Set<String> settingsFragmentFieldNames = new HashSet<String>();
        settingsFragmentFieldNames.add("fileResourceManager");
        settingsFragmentFieldNames.add("authenticationContext");
        settingsFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.SettingsFragment",
                                                settingsFragmentFieldNames);

        Set<String> configUpdateServiceFieldNames = new HashSet<String>();
        configUpdateServiceFieldNames.add("configUpdater");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.config.ConfigUpdateService",
                                                configUpdateServiceFieldNames);

        Set<String> navigationRootFragmentFieldNames = new HashSet<String>();
        navigationRootFragmentFieldNames.add("fileResourceManager");
        navigationRootFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.NavigationRootFragment",
                                                navigationRootFragmentFieldNames);

        // ConfigManager also has an entry in the constructor catalogue below. That map is a
        // different argument, so the two entries never overwrite each other.
        Set<String> configManagerFieldNames = new HashSet<String>();
        configManagerFieldNames.add("authenticationContext");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.config.ConfigManager",
                                                configManagerFieldNames);

        Set<String> userInformationFragmentFieldNames = new HashSet<String>();
        userInformationFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.UserInformationFragment",
                                                userInformationFragmentFieldNames);

        Set<String> contentFragmentFieldNames = new HashSet<String>();
        contentFragmentFieldNames.add("fileResourceManager");
        contentFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.ContentFragment",
                                                contentFragmentFieldNames);

        Set<String> mailboxFragmentFieldNames = new HashSet<String>();
        mailboxFragmentFieldNames.add("fileResourceManager");
        mailboxFragmentFieldNames.add("authenticationContext");
        mailboxFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.MailboxFragment",
                                                mailboxFragmentFieldNames);

        Set<String> emergencyCallFragmentFieldNames = new HashSet<String>();
        emergencyCallFragmentFieldNames.add("fileResourceManager");
        emergencyCallFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.EmergencyCallFragment",
                                                emergencyCallFragmentFieldNames);

        Set<String> navigationFragmentFieldNames = new HashSet<String>();
        navigationFragmentFieldNames.add("fileResourceManager");
        navigationFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.NavigationFragment",
                                                navigationFragmentFieldNames);

        Set<String> notfallApplicationFieldNames = new HashSet<String>();
        notfallApplicationFieldNames.add("fileResourceManager");
        notfallApplicationFieldNames.add("authenticationContext");
        notfallApplicationFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.NotfallApplication",
                                                notfallApplicationFieldNames);

        Set<String> headerBarFragmentFieldNames = new HashSet<String>();
        headerBarFragmentFieldNames.add("fileResourceManager");
        headerBarFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.HeaderBarFragment",
                                                headerBarFragmentFieldNames);

        // ConfigUpdater lists five fields, the largest set in this bucket. The order of the add
        // calls has no effect because HashSet keeps no order.
        Set<String> configUpdaterFieldNames = new HashSet<String>();
        configUpdaterFieldNames.add("fileResourceManager");
        configUpdaterFieldNames.add("configUpdater");
        configUpdaterFieldNames.add("application");
        configUpdaterFieldNames.add("authenticationContext");
        configUpdaterFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.config.ConfigUpdater",
                                                configUpdaterFieldNames);

        Set<String> crisisScenarioFragmentFieldNames = new HashSet<String>();
        crisisScenarioFragmentFieldNames.add("fileResourceManager");
        crisisScenarioFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.CrisisScenarioFragment",
                                                crisisScenarioFragmentFieldNames);

        Set<String> emergencyBarFragmentFieldNames = new HashSet<String>();
        emergencyBarFragmentFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.EmergencyBarFragment",
                                                emergencyBarFragmentFieldNames);

        // FileResourceManager lists a field named assetResourceManager, while AssetResourceManager
        // itself lists only context. Each set describes one class's own fields and holds no link
        // to another entry.
        Set<String> fileResourceManagerFieldNames = new HashSet<String>();
        fileResourceManagerFieldNames.add("authenticationContext");
        fileResourceManagerFieldNames.add("assetResourceManager");
        fileResourceManagerFieldNames.add("configManager");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.config.FileResourceManager",
                                                fileResourceManagerFieldNames);

        // MainActivity is the only class here that lists mailboxService. Further down it also gets
        // a single InjectView entry, emergencyBar.
        Set<String> mainActivityFieldNames = new HashSet<String>();
        mainActivityFieldNames.add("fileResourceManager");
        mainActivityFieldNames.add("authenticationContext");
        mainActivityFieldNames.add("configManager");
        mainActivityFieldNames.add("mailboxService");
        mapClassWithInjectionNameToFieldSet.put("ch.calrerix.notfall.android.MainActivity",
                                                mainActivityFieldNames);
 
        // Second bucket: the same get-or-create pattern, keyed by RoboGuice's InjectView
        // annotation name.
        annotationClassName = "roboguice.inject.InjectView";

        // A separate local from the Inject bucket, so view entries cannot land in the wrong
        // bucket. Both buckets stay owned by the outer map that was passed in.
        Map<String,Set<String>> mapClassWithInjectViewNameToFieldSet =
            mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);

        if(mapClassWithInjectViewNameToFieldSet == null) {
            mapClassWithInjectViewNameToFieldSet = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,
                                                                   mapClassWithInjectViewNameToFieldSet);
        }

        // Every class written under InjectView also appears under Inject above, but the two sets
        // are separate objects. Removing a view field here leaves that class's injected fields
        // untouched.
        Set<String> navigationBoxFragmentViewNames = new HashSet<String>();
        navigationBoxFragmentViewNames.add("gridView");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.NavigationBoxFragment",
                                                 navigationBoxFragmentViewNames);

        Set<String> crisisResponseTeamFragmentViewNames = new HashSet<String>();
        crisisResponseTeamFragmentViewNames.add("crisisResponseTeamName");
        crisisResponseTeamFragmentViewNames.add("crisisResponseTeamsContainer");
        crisisResponseTeamFragmentViewNames.add("crisisResponseTeamArrowDownIndicator");
        crisisResponseTeamFragmentViewNames.add("closeButton");
        crisisResponseTeamFragmentViewNames.add("selectedTeamContainer");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.CrisisResponseTeamFragment",
                                                 crisisResponseTeamFragmentViewNames);

        // The names webView and webViewLoader recur across SettingsFragment, ContentFragment,
        // CrisisScenarioFragment and MailboxFragment. That is harmless, because each class owns a
        // distinct set keyed by its own name.
        Set<String> settingsFragmentViewNames = new HashSet<String>();
        settingsFragmentViewNames.add("navigationUserInformationOuterContainer");
        settingsFragmentViewNames.add("webViewLoader");
        settingsFragmentViewNames.add("webView");
        settingsFragmentViewNames.add("settingsFragmentLayout");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.SettingsFragment",
                                                 settingsFragmentViewNames);

        Set<String> navigationRootFragmentViewNames = new HashSet<String>();
        navigationRootFragmentViewNames.add("authContextArrowDownIndicator");
        navigationRootFragmentViewNames.add("mainMenuContainer");
        navigationRootFragmentViewNames.add("settingsButton");
        navigationRootFragmentViewNames.add("authContextContainer");
        navigationRootFragmentViewNames.add("authContextLabel");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.NavigationRootFragment",
                                                 navigationRootFragmentViewNames);

        Set<String> userInformationFragmentViewNames = new HashSet<String>();
        userInformationFragmentViewNames.add("userInformationArrowDownIndicator");
        userInformationFragmentViewNames.add("userInformationText");
        userInformationFragmentViewNames.add("userInformationContextContainer");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.UserInformationFragment",
                                                 userInformationFragmentViewNames);

        // HeaderBarFragment has the most view fields in this bucket, seven.
        Set<String> headerBarFragmentViewNames = new HashSet<String>();
        headerBarFragmentViewNames.add("headerBarScenarioButton");
        headerBarFragmentViewNames.add("headerBarCloseButton");
        headerBarFragmentViewNames.add("headerProgressbar");
        headerBarFragmentViewNames.add("headerBarTitle");
        headerBarFragmentViewNames.add("headerBarLogo");
        headerBarFragmentViewNames.add("headerBarBackButton");
        headerBarFragmentViewNames.add("headerBarMenuButton");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.HeaderBarFragment",
                                                 headerBarFragmentViewNames);

        Set<String> contentFragmentViewNames = new HashSet<String>();
        contentFragmentViewNames.add("webViewLoader");
        contentFragmentViewNames.add("webView");
        contentFragmentViewNames.add("itemTitle");
        contentFragmentViewNames.add("itemIcon");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.ContentFragment",
                                                 contentFragmentViewNames);

        Set<String> crisisScenarioFragmentViewNames = new HashSet<String>();
        crisisScenarioFragmentViewNames.add("webViewLoader");
        crisisScenarioFragmentViewNames.add("webView");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.CrisisScenarioFragment",
                                                 crisisScenarioFragmentViewNames);

        Set<String> emergencyBarFragmentViewNames = new HashSet<String>();
        emergencyBarFragmentViewNames.add("emergencyTeamTextSwitcher");
        emergencyBarFragmentViewNames.add("emergencyTeamTextSwitcherContainer");
        emergencyBarFragmentViewNames.add("emergencyCallTextSwitcher");
        emergencyBarFragmentViewNames.add("emergencyCallButton");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.EmergencyBarFragment",
                                                 emergencyBarFragmentViewNames);

        Set<String> mailboxFragmentViewNames = new HashSet<String>();
        mailboxFragmentViewNames.add("webView");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.MailboxFragment",
                                                 mailboxFragmentViewNames);

        Set<String> emergencyCallFragmentViewNames = new HashSet<String>();
        emergencyCallFragmentViewNames.add("closeButton");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.EmergencyCallFragment",
                                                 emergencyCallFragmentViewNames);

        Set<String> mainActivityViewNames = new HashSet<String>();
        mainActivityViewNames.add("emergencyBar");
        mapClassWithInjectViewNameToFieldSet.put("ch.calrerix.notfall.android.MainActivity",
                                                 mainActivityViewNames);
    }


    /**
     * Leaves the passed map as it came: it reads none of its content, and no annotation or class
     * gains a method entry from this call.
     */
    public void fillAnnotationClassesAndMethods(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) { 
    
    }

    /**
     * Uses the same nesting as the field method, but each set holds constructor signatures. Only
     * the Inject bucket is touched, and three classes are recorded, each with one signature.
     */
    public void fillAnnotationClassesAndConstructors(HashMap<String,Map<String,Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) { 
        // Looked up and created the same way as in the field method, so a bucket already filled by
        // another caller is extended rather than replaced.
        String annotationClassName = "com.google.inject.Inject";

        Map<String,Set<String>> mapClassWithInjectionNameToConstructorSet = 
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);

        if(mapClassWithInjectionNameToConstructorSet == null) {
            mapClassWithInjectionNameToConstructorSet = new HashMap<String,Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName,
                                                                          mapClassWithInjectionNameToConstructorSet);
        } 
   
        Set<String> configManagerConstructors = new HashSet<String>();
        // The signature format is the JVM constructor name <init>, a colon, then the fully
        // qualified parameter type. This entry stands for a single-argument constructor taking an
        // Android Context.
        configManagerConstructors.add("<init>:android.content.Context");
        mapClassWithInjectionNameToConstructorSet.put("ch.calrerix.notfall.android.config.ConfigManager",
                                                      configManagerConstructors);

        // AuthenticationContext has only this constructor entry and no field entry. That is why
        // the class list below has to name it on its own account.
        Set<String> authenticationContextConstructors = new HashSet<String>();
        authenticationContextConstructors.add("<init>:android.content.Context");
        mapClassWithInjectionNameToConstructorSet.put("ch.calrerix.notfall.android.auth.AuthenticationContext",
                                                      authenticationContextConstructors);

        // If an earlier call left this class key in the bucket, its set is replaced by this
        // one-element set, not merged with it.
        Set<String> fileResourceManagerConstructors = new HashSet<String>();
        fileResourceManagerConstructors.add("<init>:android.content.Context");
        mapClassWithInjectionNameToConstructorSet.put("ch.calrerix.notfall.android.config.FileResourceManager",
                                                      fileResourceManagerConstructors);
       
    
    }

    /**
     * Adds 24 fully qualified class names. Checked against the other methods, this is exactly the
     * union of class keys written under Inject fields, InjectView fields and Inject constructors.
     * A class added to any of those should be added here too to keep that match. Re-adding a name
     * already present leaves the set unchanged, since HashSet ignores duplicates.
     */
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet){ 
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.NavigationBoxFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.SelectCrisisResponseTeamDialogFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.config.AssetResourceManager");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.SelectOrgUnitDialogFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.ContentOnlineFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.CrisisResponseTeamFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.messaging.MailboxService");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.SettingsFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.config.ConfigUpdateService");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.NavigationRootFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.config.ConfigManager");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.UserInformationFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.ContentFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.MailboxFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.EmergencyCallFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.NavigationFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.NotfallApplication");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.HeaderBarFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.config.ConfigUpdater");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.CrisisScenarioFragment");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.EmergencyBarFragment");
        // The one entry that does not come from the field catalogue: it is present only because of
        // its injected constructor.
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.auth.AuthenticationContext");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.MainActivity");
        classesContainingInjectionPointsSet.add("ch.calrerix.notfall.android.config.FileResourceManager");
    }

    /**
     * Lists type names rather than the classes that hold injection points: platform context and
     * view types alongside several app classes. Some names, such as ConfigManager and
     * MailboxService, appear both here and in the injection-point list, because the two sets are
     * independent. The caller owns the set, and nothing is removed from it.
     */
    public void fillBindableClasses(HashSet<String> injectedClasses) { 
        // Eighteen names follow unconditionally. Starting from an empty set, the two flags below
        // bring the total to 18, 19 or 20 entries.
        injectedClasses.add("android.content.Context");
        injectedClasses.add("android.widget.ImageButton");
        injectedClasses.add("android.widget.LinearLayout");
        injectedClasses.add("android.widget.GridView");
        injectedClasses.add("ch.calrerix.notfall.android.config.AssetResourceManager");
        injectedClasses.add("ch.calrerix.notfall.android.messaging.MailboxService");
        injectedClasses.add("android.widget.ProgressBar");
        injectedClasses.add("ch.calrerix.notfall.android.config.ConfigManager");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("android.view.ViewGroup");
        injectedClasses.add("android.widget.TextView");
        injectedClasses.add("android.app.Application");
        injectedClasses.add("android.widget.TextSwitcher");
        injectedClasses.add("android.view.View");
        injectedClasses.add("ch.calrerix.notfall.android.config.ConfigUpdater");
        injectedClasses.add("android.webkit.WebView");
        injectedClasses.add("ch.calrerix.notfall.android.auth.AuthenticationContext");
        injectedClasses.add("ch.calrerix.notfall.android.config.FileResourceManager");

        // Reads the flag from FragmentUtil at call time. The native FragmentManager name is listed
        // only when the flag is true.
        if(FragmentUtil.hasNative) {
          injectedClasses.add("android.app.FragmentManager");
        }

        // Checked independently rather than as an else branch, so both FragmentManager names are
        // added when both flags are true. For example, hasNative true and hasSupport false on an
        // empty set yields 19 entries.
        if(FragmentUtil.hasSupport) {
          injectedClasses.add("android.support.v4.app.FragmentManager");
        } 
    }
}
