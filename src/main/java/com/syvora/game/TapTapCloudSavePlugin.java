/*
 * Connects a Godot game to an Android cloud-save SDK purely through reflection: the SDK classes
 * are resolved by name once in the constructor, so nothing from the SDK is linked at compile time.
 * Each exported method posts its work to the main looper, wraps a dynamic Proxy in the SDK's
 * callback type, and invokes a static SDK method with it. When the SDK calls the proxy, the
 * handler dispatches on method name and argument count, turns the result into a JSON string
 * through reflective getters, and emits a Godot signal. The class fields set in the constructor
 * are shared by every operation, and create and update proceed only when the metadata class was
 * found. registerCallback sets the flag that isAvailable reads.
 */
package com.syvora.game;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TapTap Cloud Save Godot Android Plugin
 * 
 * Provides access to TapTap Android SDK Cloud Save features.
 * Uses reflection to avoid hard dependencies on SDK AAR classes.
 */
public class TapTapCloudSavePlugin extends GodotPlugin {
    private static final String TAG = "TapTapCloudSavePlugin";
    
    private Activity activity;
    /**
     * Bound to the main looper in the constructor; every SDK call below is posted through it, so
     * the exported methods return at once and their outcome arrives later as a signal.
     */
    private Handler mainHandler;
    /**
     * Becomes true only inside the posted registration task after the SDK call returns without
     * throwing, so isAvailable reports false until that task has run.
     */
    private boolean isCallbackRegistered = false;
    
    // Reflection classes
    private Class<?> tapTapCloudSaveClass;
    /**
     * Serves both as the parameter type in the getMethod lookups and as the interface the callback
     * proxies implement. If its lookup failed it stays null, and each operation then throws inside
     * its try block and reports on_error.
     */
    private Class<?> callbackClass;
    /**
     * Searched for only after metadataClass is found, so it stays null whenever the metadata
     * lookup fails.
     */
    private Class<?> archiveDataClass;
    /**
     * Gates createArchive and updateArchive; its nested Builder class is loaded by appending
     * "$Builder" to this class's binary name.
     */
    private Class<?> metadataClass;
    
    /**
     * Resolves the SDK classes once, in a fixed order inside one try block. If either of the first
     * two lookups fails, the metadata search and method dumps are skipped, leaving every later
     * field null. For example, a missing request-callback class leaves tapTapCloudSaveClass set
     * but callbackClass, metadataClass and archiveDataClass null.
     */
    public TapTapCloudSavePlugin(Godot godot) {
        super(godot);
        this.activity = godot.getActivity();
        // Uses the main looper explicitly so posted tasks run on the UI thread whatever thread
        // builds the plugin.
        this.mainHandler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "TapTapCloudSavePlugin initialized");
        
        // Pre-load classes with reflection
        try {
            // If this lookup throws, the next line never runs and callbackClass stays null as
            // well, because both sit in the same try.
            tapTapCloudSaveClass = Class.forName("com.taptap.sdk.cloudsave.TapTapCloudSave");
            callbackClass = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback");
            Log.d(TAG, "Found TapTapCloudSave and TapCloudSaveRequestCallback classes");
            
            // Debug callback class type
            Log.d(TAG, "  callbackClass is interface: " + callbackClass.isInterface());
            // Logged because createCallback and createDataCallback can build a Proxy directly only
            // when this type is an interface.
            Log.d(TAG, "  callbackClass is abstract: " + Modifier.isAbstract(callbackClass.getModifiers()));
            
            // Try multiple paths for ArchiveMetadata
            String[] metadataPaths = {
                "com.taptap.sdk.cloudsave.internal.model.ArchiveMetadata",
                "com.taptap.sdk.cloudsave.model.ArchiveMetadata",
                "com.taptap.sdk.cloudsave.ArchiveMetadata"
            };
            // Takes the first candidate that loads; the break stops the search, so the array order
            // sets priority. Each miss is caught locally, so one absent path does not abort the
            // outer try.
            for (String path : metadataPaths) {
                try {
                    metadataClass = Class.forName(path);
                    Log.d(TAG, "Found ArchiveMetadata at: " + path);
                    break;
                } catch (ClassNotFoundException ignored) {
                    Log.d(TAG, "ArchiveMetadata not found at: " + path);
                }
            }
            
            // Try multiple paths for ArchiveData (only if metadata found)
            if (metadataClass != null) {
                // Same first-match search as for metadata, run only once a metadata class is
                // known.
                String[] dataPaths = {
                    "com.taptap.sdk.cloudsave.internal.model.ArchiveData",
                    "com.taptap.sdk.cloudsave.model.ArchiveData",
                    "com.taptap.sdk.cloudsave.ArchiveData"
                };
                for (String path : dataPaths) {
                    try {
                        archiveDataClass = Class.forName(path);
                        Log.d(TAG, "Found ArchiveData at: " + path);
                        break;
                    } catch (ClassNotFoundException ignored) {
                        Log.d(TAG, "ArchiveData not found at: " + path);
                    }
                }
                if (archiveDataClass == null) {
                    Log.w(TAG, "ArchiveData class not found");
                }
            } else {
                Log.w(TAG, "ArchiveMetadata class not found, will use JSON approach");
            }
            
            // Debug
            Log.d(TAG, "=== Dumping TapTapCloudSave methods ===");
            // Logs every declared method with its parameter types, which shows the exact
            // signatures the later getMethod calls must match. getMethod sees only public methods,
            // while this dump also lists non-public ones.
            for (Method m : tapTapCloudSaveClass.getDeclaredMethods()) {
                Log.d(TAG, "  " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ")");
            }
            Log.d(TAG, "=== Dumping TapCloudSaveRequestCallback methods ===");
            for (Method m : callbackClass.getDeclaredMethods()) {
                Log.d(TAG, "  " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ")");
            }
        } catch (ClassNotFoundException e) {
            // No signal is emitted here; the null fields surface later as on_error when an
            // operation runs.
            Log.e(TAG, "Failed to find TapTapCloudSave classes: " + e.getMessage());
        }
    }
    
    @Override
    public String getPluginName() {
        // This string is the name under which the Godot side looks up the plugin singleton, so
        // changing it breaks the script-side lookup.
        return "TapTapCloudSavePlugin";
    }
    
    /**
     * Names and argument types here must match every emitSignal call in this class. on_result
     * carries an int, and on_error carries an int code plus a message; both ints arrive boxed, so
     * they are declared as Integer.
     */
    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> signals = new HashSet<>();
        // Emitted with no arguments once the state callback is in place.
        signals.add(new SignalInfo("on_callback_registered"));
        signals.add(new SignalInfo("on_result", Integer.class));
        signals.add(new SignalInfo("on_archive_created", String.class)); // JSON
        signals.add(new SignalInfo("on_archive_updated", String.class)); // JSON
        signals.add(new SignalInfo("on_archive_deleted", String.class)); // JSON
        signals.add(new SignalInfo("on_archive_list", String.class)); // JSON Array
        // Both data and cover signals carry one of several JSON shapes: size only, size and type,
        // path and size, or url and path, depending on which result handler ran and what the SDK
        // returned.
        signals.add(new SignalInfo("on_archive_data", String.class)); // JSON with saved path
        signals.add(new SignalInfo("on_archive_cover", String.class)); // JSON with saved path
        signals.add(new SignalInfo("on_error", Integer.class, String.class));
        return signals;
    }

    // =========================================================================
    // CALLBACK REGISTRATION
    // =========================================================================
    
    @UsedByGodot
    public void registerCallback() {
        // Registers a proxy for the SDK's state-callback interface, which is a different type from
        // the request callback used by the archive operations and is loaded here rather than in
        // the constructor.
        Log.d(TAG, "=== registerCallback() called ===");
        
        // The work runs later on the main thread; the caller learns the outcome only through
        // on_callback_registered or on_error.
        mainHandler.post(() -> {
            try {
                // Create TapCloudSaveCallback proxy
                Log.d(TAG, "Loading TapCloudSaveCallback class...");
                // Loaded fresh on each call and not cached; if it is absent, the
                // ClassNotFoundException reaches the catch below and becomes on_error.
                Class<?> callbackInterface = Class.forName("com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback");
                Log.d(TAG, "TapCloudSaveCallback class loaded");
                
                // Only onResult with exactly one argument produces a signal; every other method
                // invoked on the proxy returns null. Because the name is tested first, args.length
                // is read only for onResult.
                InvocationHandler stateHandler = (proxy, method, args) -> {
                    Log.d(TAG, "State callback method invoked: " + method.getName());
                    if (method.getName().equals("onResult") && args.length == 1) {
                        // The argument arrives boxed as an Integer; the cast from Object to int
                        // unboxes it.
                        int result = (int) args[0];
                        Log.d(TAG, "Cloud save state callback result: " + result);
                        emitSignal("on_result", result);
                    }
                    return null;
                };
                
                // The interface's own class loader is used so the generated proxy class can see
                // the SDK type.
                Object stateCallback = Proxy.newProxyInstance(
                    callbackInterface.getClassLoader(),
                    new Class[]{callbackInterface},
                    stateHandler
                );
                Log.d(TAG, "State callback proxy created");
                
                // Register: TapTapCloudSave.registerCloudSaveCallback(stateCallback)
                Method registerMethod = tapTapCloudSaveClass.getMethod("registerCloudSaveCallback", callbackInterface);
                Log.d(TAG, "Got registerCloudSaveCallback method");
                registerMethod.invoke(null, stateCallback);
                Log.d(TAG, "registerCloudSaveCallback invoked");
                
                // Set only after the invoke returns; a failed registration leaves the flag false
                // and goes to the catch.
                isCallbackRegistered = true;
                emitSignal("on_callback_registered");
                Log.d(TAG, "Cloud save callback registered successfully");
                
            } catch (Exception e) {
                Log.e(TAG, "Failed to register callback: " + e.getMessage());
                e.printStackTrace();
                // Code -1 marks failures raised inside the plugin, as distinct from SDK errors,
                // which carry the SDK's own code through onRequestError.
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    @UsedByGodot
    public boolean isAvailable() {
        // Both conditions must hold, so this is false before registration completes and whenever
        // the main SDK class was not found.
        return isCallbackRegistered && tapTapCloudSaveClass != null;
    }

    // =========================================================================
    // ARCHIVE OPERATIONS
    // =========================================================================
    
    @UsedByGodot
    public void createArchive(String name, String summary, String extra, long playtime, String filePath, String coverPath) {
        Log.d(TAG, "=== createArchive() called ===");
        Log.d(TAG, "  name: " + name);
        Log.d(TAG, "  summary: " + summary);
        Log.d(TAG, "  extra: " + extra);
        Log.d(TAG, "  playtime: " + playtime);
        Log.d(TAG, "  filePath: " + filePath);
        Log.d(TAG, "  coverPath: " + coverPath);
        Log.d(TAG, "  metadataClass: " + metadataClass);
        
        // Dispatches on metadataClass at run time; without it the request is rejected with
        // on_error rather than attempted.
        mainHandler.post(() -> {
            try {
                if (metadataClass != null) {
                    Log.d(TAG, "Using createArchiveWithMetadata");
                    createArchiveWithMetadata(name, summary, extra, playtime, filePath, coverPath);
                } else {
                    Log.e(TAG, "ArchiveMetadata class not found, cannot create archive");
                    emitSignal("on_error", -1, "ArchiveMetadata class not found");
                }
            } catch (Exception e) {
                Log.e(TAG, "Create archive exception: " + e.getMessage());
                e.printStackTrace();
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    /**
     * Builds the metadata through the nested Builder, then calls the static SDK createArchive with
     * metadata, file path, optional cover path and a request callback. Any reflective failure
     * propagates to the catch in createArchive, which emits on_error.
     */
    private void createArchiveWithMetadata(String name, String summary, String extra, long playtime, String filePath, String coverPath) throws Exception {
        Log.d(TAG, "createArchiveWithMetadata: Building metadata with Builder pattern...");
        
        // ArchiveMetadata uses Builder pattern: new ArchiveMetadata.Builder().setName(...).build()
        Class<?> builderClass = Class.forName(metadataClass.getName() + "$Builder");
        Log.d(TAG, "  Builder class: " + builderClass);
        
        // Requires a public no-argument Builder constructor; getConstructor finds no other.
        Object builder = builderClass.getConstructor().newInstance();
        Log.d(TAG, "  Builder instance created");
        
        // The setters' return values are discarded; build() is later called on this same builder
        // object.
        builderClass.getMethod("setName", String.class).invoke(builder, name);
        builderClass.getMethod("setSummary", String.class).invoke(builder, summary);
        builderClass.getMethod("setExtra", String.class).invoke(builder, extra);
        
        // Try setPlaytime with long first, fallback to int
        // Debug: print all setPlaytime methods
        for (Method m : builderClass.getDeclaredMethods()) {
            // Logs each setPlaytime overload so the one picked below can be checked against the
            // SDK.
            if (m.getName().equals("setPlaytime")) {
                Log.d(TAG, "  Found setPlaytime method: " + m);
            }
        }
        try {
            // getMethod throws NoSuchMethodException when there is no exact long overload, which
            // drops to the int variant. There the value is narrowed: 5,000,000,000 becomes
            // 705,032,704 after the int cast.
            builderClass.getMethod("setPlaytime", long.class).invoke(builder, playtime);
        } catch (NoSuchMethodException e1) {
            // If long fails, try int
            Log.d(TAG, "  setPlaytime(long) not found, trying setPlaytime(int)...");
            builderClass.getMethod("setPlaytime", int.class).invoke(builder, (int) playtime);
        }
        
        Log.d(TAG, "  Builder fields set");
        
        Object metadata = builderClass.getMethod("build").invoke(builder);
        Log.d(TAG, "  Metadata built: " + metadata);
        
        // The "create" tag only appears in log lines; the handler dispatches on the callback
        // method name, not on this tag.
        Object callback = createCallback("create");
        Log.d(TAG, "  Callback created");
        
        // All four parameter types must match the SDK signature exactly, including callbackClass
        // as the last one.
        Method createMethod = tapTapCloudSaveClass.getMethod("createArchive", metadataClass, String.class, String.class, callbackClass);
        Log.d(TAG, "  Found createArchive method: " + createMethod);
        // An empty coverPath is passed as null, so Godot code sends "" to mean no cover image.
        // filePath is passed unchanged.
        createMethod.invoke(null, metadata, filePath, coverPath.isEmpty() ? null : coverPath, callback);
        Log.d(TAG, "  createArchive invoked");
    }
    
    @UsedByGodot
    public void updateArchive(String archiveId, String name, String summary, String extra, long playtime, String filePath, String coverPath) {
        // Same flow as createArchive, but the exception path here logs without printing a stack
        // trace.
        mainHandler.post(() -> {
            try {
                if (metadataClass != null) {
                    updateArchiveWithMetadata(archiveId, name, summary, extra, playtime, filePath, coverPath);
                } else {
                    Log.e(TAG, "ArchiveMetadata class not found, cannot update archive");
                    emitSignal("on_error", -1, "ArchiveMetadata class not found");
                }
            } catch (Exception e) {
                Log.e(TAG, "Update archive exception: " + e.getMessage());
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    /**
     * Mirrors createArchiveWithMetadata, with the archive id as the first SDK argument and without
     * the overload dump.
     */
    private void updateArchiveWithMetadata(String archiveId, String name, String summary, String extra, long playtime, String filePath, String coverPath) throws Exception {
        Log.d(TAG, "updateArchiveWithMetadata: Building metadata with Builder pattern...");
        
        // ArchiveMetadata uses Builder pattern
        Class<?> builderClass = Class.forName(metadataClass.getName() + "$Builder");
        Object builder = builderClass.getConstructor().newInstance();
        
        builderClass.getMethod("setName", String.class).invoke(builder, name);
        builderClass.getMethod("setSummary", String.class).invoke(builder, summary);
        builderClass.getMethod("setExtra", String.class).invoke(builder, extra);
        
        // Try setPlaytime with long first, fallback to int
        try {
            // Same long-then-int fallback as in creation, with the same narrowing of large values.
            builderClass.getMethod("setPlaytime", long.class).invoke(builder, playtime);
        } catch (NoSuchMethodException e1) {
            builderClass.getMethod("setPlaytime", int.class).invoke(builder, (int) playtime);
        }
        
        Object metadata = builderClass.getMethod("build").invoke(builder);
        Log.d(TAG, "  Metadata built: " + metadata);
        
        Object callback = createCallback("update");
        
        // The SDK updateArchive is looked up with the archive id first, then metadata, file path,
        // cover path and callback.
        Method updateMethod = tapTapCloudSaveClass.getMethod("updateArchive", String.class, metadataClass, String.class, String.class, callbackClass);
        // As in creation, an empty coverPath becomes null.
        updateMethod.invoke(null, archiveId, metadata, filePath, coverPath.isEmpty() ? null : coverPath, callback);
    }
    
    @UsedByGodot
    public void deleteArchive(String archiveId) {
        mainHandler.post(() -> {
            try {
                // Uses the generic handler, so the result returns through onArchiveDeleted as
                // on_archive_deleted or through onRequestError as on_error.
                Object callback = createCallback("delete");
                Method deleteMethod = tapTapCloudSaveClass.getMethod("deleteArchive", String.class, callbackClass);
                deleteMethod.invoke(null, archiveId, callback);
            } catch (Exception e) {
                Log.e(TAG, "Delete archive exception: " + e.getMessage());
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    @UsedByGodot
    public void getArchiveList() {
        Log.d(TAG, "=== getArchiveList() called ===");
        // The list result arrives later on the callback as onArchiveListResult and is turned into
        // a JSON array by handleArchiveListResult.
        mainHandler.post(() -> {
            try {
                Log.d(TAG, "Creating callback for getArchiveList...");
                Object callback = createCallback("list");
                Log.d(TAG, "Callback created: " + callback);
                
                Log.d(TAG, "Looking for getArchiveList method...");
                // The SDK method takes only the callback, so no paging or filter arguments are
                // passed.
                Method listMethod = tapTapCloudSaveClass.getMethod("getArchiveList", callbackClass);
                Log.d(TAG, "Found method: " + listMethod);
                
                Log.d(TAG, "Invoking getArchiveList...");
                listMethod.invoke(null, callback);
                Log.d(TAG, "getArchiveList invoked successfully");
            } catch (Exception e) {
                Log.e(TAG, "Get archive list exception: " + e.getMessage());
                e.printStackTrace();
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    @UsedByGodot
    public void getArchiveData(String archiveId, String fileId, String savePath) {
        // Uses the data callback rather than the generic one, so the downloaded bytes are written
        // to savePath before on_archive_data is emitted.
        mainHandler.post(() -> {
            try {
                // Create a custom callback that saves data to file
                Object callback = createDataCallback(savePath, "data");
                // Looked up with two String parameters, archive id then file id, followed by the
                // callback.
                Method getDataMethod = tapTapCloudSaveClass.getMethod("getArchiveData", String.class, String.class, callbackClass);
                getDataMethod.invoke(null, archiveId, fileId, callback);
            } catch (Exception e) {
                Log.e(TAG, "Get archive data exception: " + e.getMessage());
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }
    
    @UsedByGodot
    public void getArchiveCover(String archiveId, String fileId, String savePath) {
        mainHandler.post(() -> {
            try {
                // The same data callback type as getArchiveData; the handler chooses the signal by
                // callback method name, so this "cover" tag only labels log lines.
                Object callback = createDataCallback(savePath, "cover");
                Method getCoverMethod = tapTapCloudSaveClass.getMethod("getArchiveCover", String.class, String.class, callbackClass);
                getCoverMethod.invoke(null, archiveId, fileId, callback);
            } catch (Exception e) {
                Log.e(TAG, "Get archive cover exception: " + e.getMessage());
                emitSignal("on_error", -1, e.getMessage());
            }
        });
    }

    // =========================================================================
    // CALLBACK BUILDERS
    // =========================================================================
    
    private Object createCallback(final String operation) {
        // Returns a proxy for the request callback by trying, in order, a direct proxy of
        // callbackClass when it is an interface, the same direct proxy anyway, and finally a proxy
        // of the first interface callbackClass implements.
        Log.d(TAG, "createCallback: operation=" + operation + ", callbackClass=" + callbackClass);
        Log.d(TAG, "  callbackClass.isInterface(): " + callbackClass.isInterface());
        Log.d(TAG, "  Modifier.isAbstract(): " + Modifier.isAbstract(callbackClass.getModifiers()));
        
        // Try interface approach first
        if (callbackClass.isInterface()) {
            Log.d(TAG, "  Using Proxy.newProxyInstance for interface");
            InvocationHandler handler = createCallbackInvocationHandler(operation);
            // The proxy implements callbackClass, so it can be passed where the SDK methods expect
            // that type.
            return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{callbackClass},
                handler
            );
        }
        
        // If not an interface, callbackClass might be an abstract class
        Log.e(TAG, "  callbackClass is NOT an interface! Proxy will likely fail.");
        // Proxy.newProxyInstance throws IllegalArgumentException for a type that is not an
        // interface, which is what the catch below handles.
        Log.d(TAG, "  Trying Proxy.newProxyInstance anyway...");
        
        try {
            InvocationHandler handler = createCallbackInvocationHandler(operation);
            return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{callbackClass},
                handler
            );
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "  Proxy.newProxyInstance failed: " + e.getMessage());
            
            // Last resort: try to find all interfaces the class implements
            Log.d(TAG, "  Trying to find all interfaces implemented by callbackClass...");
            // getInterfaces lists interfaces in the order of the class's implements clause, so the
            // first one declared is the one used.
            Class<?>[] interfaces = callbackClass.getInterfaces();
            for (Class<?> iface : interfaces) {
                Log.d(TAG, "    Interface: " + iface.getName());
            }
            
            if (interfaces.length > 0) {
                Log.d(TAG, "  Using first interface: " + interfaces[0].getName());
                InvocationHandler handler = createCallbackInvocationHandler(operation);
                return Proxy.newProxyInstance(
                    callbackClass.getClassLoader(),
                    new Class[]{interfaces[0]},
                    handler
                );
            }
            
            // With no interfaces to fall back to, the original exception is rethrown to the
            // operation's catch, which emits on_error.
            throw e;
        }
    }
    
    /**
     * Builds one handler that serves every request type: it dispatches purely on callback method
     * name and argument count, so the captured operation tag affects only logging.
     */
    private InvocationHandler createCallbackInvocationHandler(final String operation) {
        return (proxy, method, args) -> {
            String methodName = method.getName();
            // args is null when the invoked method takes no parameters, hence the null-guarded
            // count.
            Log.d(TAG, "=== Callback invoked: " + operation + " -> " + methodName + " (args: " + (args != null ? args.length : 0) + ") ===");
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    Log.d(TAG, "  arg[" + i + "]: " + (args[i] != null ? args[i].getClass().getName() : "null") + " = " + args[i]);
                }
            }
            
            // Because each method-name test comes first, args.length is read only for the callback
            // names listed here, and every unlisted method falls through to return null.
            if (methodName.equals("onRequestError") && args.length == 2) {
                int errorCode = (int) args[0];
                String message = (String) args[1];
                Log.e(TAG, operation + " error: " + errorCode + " - " + message);
                emitSignal("on_error", errorCode, message);
            } else if (methodName.equals("onArchiveCreated") && args.length == 1) {
                // Created, updated and deleted results share one converter and differ only in the
                // signal they emit.
                handleArchiveResult(args[0], "on_archive_created");
            } else if (methodName.equals("onArchiveUpdated") && args.length == 1) {
                handleArchiveResult(args[0], "on_archive_updated");
            } else if (methodName.equals("onArchiveDeleted") && args.length == 1) {
                handleArchiveResult(args[0], "on_archive_deleted");
            } else if (methodName.equals("onArchiveListResult") && args.length == 1) {
                handleArchiveListResult(args[0]);
            } else if (methodName.equals("onArchiveDataResult") && args.length == 1) {
                // Data and cover results reaching this generic handler are reported by size or
                // type only and are not written to disk; file saving happens in
                // createDataCallback's handler.
                handleDataResult(args[0], "on_archive_data");
            } else if (methodName.equals("onArchiveCoverResult") && args.length == 1) {
                handleDataResult(args[0], "on_archive_cover");
            }
            return null;
        };
    }
    
    /**
     * Builds a callback whose handler writes downloaded data to savePath. It proxies callbackClass
     * when it is an interface, otherwise its first implemented interface, and returns null when
     * neither applies. Unlike createCallback, it never tries to proxy a non-interface type
     * directly.
     */
    private Object createDataCallback(final String savePath, final String type) {
        Log.d(TAG, "createDataCallback: type=" + type + ", savePath=" + savePath);
        
        // Try interface approach first
        if (callbackClass.isInterface()) {
            // Recognises only errors and the data and cover results; any other callback method is
            // ignored and returns null.
            InvocationHandler handler = (proxy, method, args) -> {
                String methodName = method.getName();
                Log.d(TAG, "=== DataCallback invoked: " + type + " -> " + methodName + " ===");
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Log.d(TAG, "  arg[" + i + "]: " + (args[i] != null ? args[i].getClass().getName() : "null") + " = " + args[i]);
                    }
                }
                
                if (methodName.equals("onRequestError") && args.length == 2) {
                    int errorCode = (int) args[0];
                    String message = (String) args[1];
                    Log.e(TAG, type + " error: " + errorCode + " - " + message);
                    emitSignal("on_error", errorCode, message);
                } else if (methodName.equals("onArchiveDataResult") && args.length == 1) {
                    // savePath is captured from the enclosing call, so each request writes to its
                    // own destination.
                    handleDataResultWithSavePath(args[0], savePath, "on_archive_data");
                } else if (methodName.equals("onArchiveCoverResult") && args.length == 1) {
                    handleDataResultWithSavePath(args[0], savePath, "on_archive_cover");
                }
                return null;
            };
            return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{callbackClass},
                handler
            );
        }
        
        // Fallback: try to find the interface
        Class<?>[] interfaces = callbackClass.getInterfaces();
        if (interfaces.length > 0) {
            Log.d(TAG, "  Using interface: " + interfaces[0].getName());
            // Same dispatch as the interface branch above, bound to the first implemented
            // interface instead.
            InvocationHandler handler = (proxy, method, args) -> {
                String methodName = method.getName();
                Log.d(TAG, "=== DataCallback invoked: " + type + " -> " + methodName + " ===");
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        Log.d(TAG, "  arg[" + i + "]: " + (args[i] != null ? args[i].getClass().getName() : "null") + " = " + args[i]);
                    }
                }
                
                if (methodName.equals("onRequestError") && args.length == 2) {
                    int errorCode = (int) args[0];
                    String message = (String) args[1];
                    Log.e(TAG, type + " error: " + errorCode + " - " + message);
                    emitSignal("on_error", errorCode, message);
                } else if (methodName.equals("onArchiveDataResult") && args.length == 1) {
                    handleDataResultWithSavePath(args[0], savePath, "on_archive_data");
                } else if (methodName.equals("onArchiveCoverResult") && args.length == 1) {
                    handleDataResultWithSavePath(args[0], savePath, "on_archive_cover");
                }
                return null;
            };
            return Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[]{interfaces[0]},
                handler
            );
        }
        
        Log.e(TAG, "  No interfaces found for callbackClass!");
        // The caller passes this null on as the callback argument of the SDK call.
        return null;
    }
    
    // =========================================================================
    // RESULT HANDLERS
    // =========================================================================
    
    private void handleArchiveResult(Object archive, String signalName) {
        // Serialises an archive object via eight named getters. All getMethod lookups run before
        // any put, so if any single getter is missing, none of them is used and the fallback
        // applies; a class lacking only getUpdatedAt yields just {"archiveId": toString()}.
        try {
            Log.d(TAG, "handleArchiveResult: archive=" + archive + 
                ", class=" + (archive != null ? archive.getClass() : "null"));
            JSONObject json = new JSONObject();
            
            if (archive == null) {
                // A null archive still produces a signal, with an empty archiveId and no other
                // keys.
                json.put("archiveId", "");
            } else {
                Class<?> archiveClass = archive.getClass();
                Log.d(TAG, "  Archive class name: " + archiveClass.getName());
                
                try {
                    Method idGetter = archiveClass.getMethod("getArchiveId");
                    Method nameGetter = archiveClass.getMethod("getArchiveName");
                    Method summaryGetter = archiveClass.getMethod("getArchiveSummary");
                    Method extraGetter = archiveClass.getMethod("getArchiveExtra");
                    Method playtimeGetter = archiveClass.getMethod("getArchivePlaytime");
                    Method fileIdGetter = archiveClass.getMethod("getArchiveFileId");
                    Method createdAtGetter = archiveClass.getMethod("getCreatedAt");
                    Method updatedAtGetter = archiveClass.getMethod("getUpdatedAt");
                    
                    // JSONObject.put with a null value removes the key, so getters returning null
                    // leave their key absent from the emitted JSON.
                    json.put("archiveId", idGetter.invoke(archive));
                    json.put("archiveName", nameGetter.invoke(archive));
                    json.put("archiveSummary", summaryGetter.invoke(archive));
                    json.put("archiveExtra", extraGetter.invoke(archive));
                    json.put("archivePlaytime", playtimeGetter.invoke(archive));
                    json.put("archiveFileId", fileIdGetter.invoke(archive));
                    json.put("createdAt", createdAtGetter.invoke(archive));
                    json.put("updatedAt", updatedAtGetter.invoke(archive));
                } catch (NoSuchMethodException e) {
                    // Fallback: try toString()
                    Log.d(TAG, "  Using fallback: archive.toString()");
                    // If it's already a string, parse it as JSON
                    if (archive instanceof String) {
                        // A String result is parsed as JSON text; malformed text throws
                        // JSONException, which reaches the outer catch and becomes on_error.
                        json = new JSONObject((String) archive);
                    } else {
                        json.put("archiveId", archive.toString());
                    }
                }
            }
            
            Log.d(TAG, "  Emitting " + signalName + ": " + json.toString());
            // The object is passed to Godot as its JSON string form, matching the String type
            // declared for these signals.
            emitSignal(signalName, json.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error handling archive result: " + e.getMessage());
            e.printStackTrace();
            // Failures from the getters, wrapped as InvocationTargetException, also end here with
            // code -1.
            emitSignal("on_error", -1, e.getMessage());
        }
    }
    
    private void handleArchiveListResult(Object archiveList) {
        // Normalises the SDK list result into a JSON array string with a fixed set of keys for
        // each archive.
        try {
            Log.d(TAG, "handleArchiveListResult: archiveList=" + archiveList);
            
            // Non-list results never fail: a String is passed through unchanged as the array text,
            // and anything else, including null, becomes "[]".
            if (!(archiveList instanceof List)) {
                if (archiveList instanceof String) {
                    emitSignal("on_archive_list", archiveList);
                    return;
                }
                Log.w(TAG, "Archive list is empty or unknown type: " + (archiveList != null ? archiveList.getClass().getName() : "null"));
                emitSignal("on_archive_list", "[]");
                return;
            }
            
            List<?> list = (List<?>) archiveList;
            JSONArray jsonArray = new JSONArray();
            
            // Null items are skipped, so the emitted array can be shorter than the SDK list.
            for (Object item : list) {
                Log.d(TAG, "  Processing item: " + item + ", class=" + (item != null ? item.getClass().getName() : "null"));
                if (item != null) {
                    try {
                        Class<?> itemClass = item.getClass();
                        JSONObject json = new JSONObject();
                        
                        // Debug: print all methods
                        Log.d(TAG, "    Dumping ArchiveData methods:");
                        // Logs getter-like names so the alternatives tried below can be matched
                        // against the real item class.
                        for (Method m : itemClass.getDeclaredMethods()) {
                            if (m.getName().startsWith("get") || m.getName().startsWith("is")) {
                                Log.d(TAG, "      " + m.getName() + "()");
                            }
                        }
                        
                        // Try different methods to get archive ID
                        String archiveId = null;
                        // The getUuid, getId, getArchiveId chain stops at the first method that
                        // exists, even if it returns null. Only NoSuchMethodException moves on; a
                        // non-String return throws ClassCastException into the per-item catch.
                        try {
                            archiveId = (String) itemClass.getMethod("getUuid").invoke(item);
                        } catch (NoSuchMethodException e1) {
                            try {
                                archiveId = (String) itemClass.getMethod("getId").invoke(item);
                            } catch (NoSuchMethodException e2) {
                                try {
                                    archiveId = (String) itemClass.getMethod("getArchiveId").invoke(item);
                                } catch (NoSuchMethodException e3) {
                                    Log.d(TAG, "    No getUuid/getId/getArchiveId method found");
                                }
                            }
                        }
                        
                        // Try different methods to get file ID
                        String fileId = null;
                        try {
                            // Same first-existing-method rule: getFileId takes precedence over
                            // getArchiveFileId.
                            fileId = (String) itemClass.getMethod("getFileId").invoke(item);
                        } catch (NoSuchMethodException e1) {
                            try {
                                fileId = (String) itemClass.getMethod("getArchiveFileId").invoke(item);
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getFileId/getArchiveFileId method found");
                            }
                        }
                        
                        // Try to get name
                        String name = null;
                        try {
                            // getName is tried before getArchiveName.
                            name = (String) itemClass.getMethod("getName").invoke(item);
                        } catch (NoSuchMethodException e1) {
                            try {
                                name = (String) itemClass.getMethod("getArchiveName").invoke(item);
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getName/getArchiveName method found");
                            }
                        }
                        
                        // Try to get summary
                        String summary = null;
                        try {
                            // getSummary is tried before getArchiveSummary.
                            summary = (String) itemClass.getMethod("getSummary").invoke(item);
                        } catch (NoSuchMethodException e1) {
                            try {
                                summary = (String) itemClass.getMethod("getArchiveSummary").invoke(item);
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getSummary/getArchiveSummary method found");
                            }
                        }
                        
                        // Try to get extra
                        String extra = null;
                        try {
                            // getExtra is tried before getArchiveExtra.
                            extra = (String) itemClass.getMethod("getExtra").invoke(item);
                        } catch (NoSuchMethodException e1) {
                            try {
                                extra = (String) itemClass.getMethod("getArchiveExtra").invoke(item);
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getExtra/getArchiveExtra method found");
                            }
                        }
                        
                        // Try to get playtime
                        long playtime = 0;
                        try {
                            // Accepts a boxed Long or Integer; any other return type, or null,
                            // leaves playtime at 0.
                            Object ptObj = itemClass.getMethod("getPlaytime").invoke(item);
                            if (ptObj instanceof Long) playtime = (Long) ptObj;
                            else if (ptObj instanceof Integer) playtime = (Integer) ptObj;
                        } catch (NoSuchMethodException e1) {
                            try {
                                Object ptObj = itemClass.getMethod("getArchivePlaytime").invoke(item);
                                if (ptObj instanceof Long) playtime = (Long) ptObj;
                                else if (ptObj instanceof Integer) playtime = (Integer) ptObj;
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getPlaytime/getArchivePlaytime method found");
                            }
                        }
                        
                        // Try to get created time
                        long createdAt = 0;
                        try {
                            // getCreatedTime is preferred over getCreatedAt; both accept Long or
                            // Integer and default to 0.
                            Object ca = itemClass.getMethod("getCreatedTime").invoke(item);
                            if (ca instanceof Long) createdAt = (Long) ca;
                            else if (ca instanceof Integer) createdAt = (Integer) ca;
                        } catch (NoSuchMethodException e1) {
                            try {
                                Object ca = itemClass.getMethod("getCreatedAt").invoke(item);
                                if (ca instanceof Long) createdAt = (Long) ca;
                                else if (ca instanceof Integer) createdAt = (Integer) ca;
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getCreatedTime/getCreatedAt method found");
                            }
                        }
                        
                        // Try to get updated/modified time
                        long updatedAt = 0;
                        try {
                            // getModifiedTime is preferred over getUpdatedAt, with the same
                            // numeric handling and default of 0.
                            Object ua = itemClass.getMethod("getModifiedTime").invoke(item);
                            if (ua instanceof Long) updatedAt = (Long) ua;
                            else if (ua instanceof Integer) updatedAt = (Integer) ua;
                        } catch (NoSuchMethodException e1) {
                            try {
                                Object ua = itemClass.getMethod("getUpdatedAt").invoke(item);
                                if (ua instanceof Long) updatedAt = (Long) ua;
                                else if (ua instanceof Integer) updatedAt = (Integer) ua;
                            } catch (NoSuchMethodException e2) {
                                Log.d(TAG, "    No getModifiedTime/getUpdatedAt method found");
                            }
                        }
                        
                        // Nulls become "" so every entry carries all eight keys, unlike
                        // handleArchiveResult, where null values drop their keys.
                        json.put("archiveId", archiveId != null ? archiveId : "");
                        json.put("archiveFileId", fileId != null ? fileId : "");
                        json.put("archiveName", name != null ? name : "");
                        json.put("archiveSummary", summary != null ? summary : "");
                        json.put("archiveExtra", extra != null ? extra : "");
                        json.put("archivePlaytime", playtime);
                        json.put("createdAt", createdAt);
                        json.put("updatedAt", updatedAt);
                        
                        Log.d(TAG, "    Extracted: archiveId=" + archiveId + ", fileId=" + fileId);
                        jsonArray.put(json);
                    } catch (Exception e) {
                        Log.e(TAG, "    Error extracting fields: " + e.getMessage());
                        // Fallback to toString
                        JSONObject json = new JSONObject();
                        // A failing item stays in the array as {"archiveId": toString()} instead
                        // of aborting the whole list.
                        json.put("archiveId", item.toString());
                        jsonArray.put(json);
                    }
                }
            }
            
            Log.d(TAG, "  Emitting on_archive_list: " + jsonArray.toString());
            // An empty SDK list produces "[]" here, the same text as the unknown-type case above.
            emitSignal("on_archive_list", jsonArray.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error handling archive list: " + e.getMessage());
            e.printStackTrace();
            emitSignal("on_error", -1, e.getMessage());
        }
    }
    
    private void handleDataResult(Object dataResult, String signalName) {
        // Reports data without saving it: a byte array gives {"success":true,"size":n}, for
        // example 1024 bytes gives size 1024; any other object gives its class name and toString;
        // null emits nothing at all.
        try {
            Log.d(TAG, "handleDataResult: data=" + dataResult + ", class=" + (dataResult != null ? dataResult.getClass().getName() : "null"));
            
            // Raw byte[] data
            if (dataResult instanceof byte[]) {
                byte[] data = (byte[]) dataResult;
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("size", data.length);
                
                // Emit success with data size info
                emitSignal(signalName, json.toString());
            } else if (dataResult != null) {
                // Fallback for other data types
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("type", dataResult.getClass().getName());
                // The data is reported only as its toString text, not in its raw form.
                json.put("data", dataResult.toString());
                emitSignal(signalName, json.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling data result: " + e.getMessage());
            emitSignal("on_error", -1, e.getMessage());
        }
    }
    
    private void handleDataResultWithSavePath(Object dataResult, String savePath, String signalName) {
        // Finds the bytes by trying, in order, a raw byte array, getData(), getFile(), getPath()
        // and getUrl(); each later step runs only while data is still null. Bytes are written to
        // savePath; a URL is reported without any write.
        try {
            Log.d(TAG, "handleDataResultWithSavePath: data=" + dataResult + ", class=" + (dataResult != null ? dataResult.getClass().getName() : "null") + ", savePath=" + savePath);
            
            byte[] data = null;
            
            // Try to extract byte[] from the result
            if (dataResult instanceof byte[]) {
                data = (byte[]) dataResult;
            } else if (dataResult != null) {
                // Try to get data via getData() or similar method
                Class<?> dataClass = dataResult.getClass();
                Log.d(TAG, "  Data class methods:");
                // Lists every declared method so the accessor names tried below can be checked
                // against the actual result class.
                for (Method m : dataClass.getDeclaredMethods()) {
                    Log.d(TAG, "    " + m.getName() + "(" + Arrays.toString(m.getParameterTypes()) + ")");
                }
                
                try {
                    // A getData() result is used only when it is a byte array; any other type
                    // falls through to getFile.
                    Object result = dataClass.getMethod("getData").invoke(dataResult);
                    if (result instanceof byte[]) {
                        data = (byte[]) result;
                        Log.d(TAG, "  Got byte[] from getData(): " + data.length + " bytes");
                    }
                } catch (NoSuchMethodException e1) {
                    Log.d(TAG, "  No getData() method");
                }
                
                // Try to get file
                if (data == null) {
                    try {
                        // getFile may return a File or a path String; either is read into memory,
                        // and a failed read leaves data null so getPath is tried next.
                        Object result = dataClass.getMethod("getFile").invoke(dataResult);
                        if (result != null) {
                            Log.d(TAG, "  Got file from getFile(): " + result);
                            if (result instanceof File) {
                                data = readFile((File) result);
                            } else if (result instanceof String) {
                                data = readFile(new File((String) result));
                            }
                        }
                    } catch (NoSuchMethodException e2) {
                        Log.d(TAG, "  No getFile() method");
                    }
                }
                
                // Try to get path
                if (data == null) {
                    try {
                        Object result = dataClass.getMethod("getPath").invoke(dataResult);
                        if (result instanceof String) {
                            Log.d(TAG, "  Got path from getPath(): " + result);
                            data = readFile(new File((String) result));
                        }
                    } catch (NoSuchMethodException e3) {
                        Log.d(TAG, "  No getPath() method");
                    }
                }
                
                // Try to get URL and report it
                if (data == null) {
                    try {
                        // The URL branch emits and returns early without writing anything, yet
                        // still reports savePath as "path"; for example
                        // {"success":true,"url":"...","path":savePath}.
                        Object result = dataClass.getMethod("getUrl").invoke(dataResult);
                        if (result instanceof String) {
                            Log.d(TAG, "  Got URL from getUrl(): " + result);
                            JSONObject json = new JSONObject();
                            json.put("success", true);
                            json.put("url", result);
                            json.put("path", savePath);
                            emitSignal(signalName, json.toString());
                            return;
                        }
                    } catch (NoSuchMethodException e4) {
                        Log.d(TAG, "  No getUrl() method");
                    }
                }
            }
            
            // Reached with data set either from a raw byte array or from one of the accessor steps
            // above.
            if (data != null) {
                Log.d(TAG, "  Writing " + data.length + " bytes to " + savePath);
                // Write data to file
                File file = new File(savePath);
                // mkdirs' boolean result is ignored; if the directory cannot be made, opening the
                // stream below throws and the catch emits on_error.
                file.getParentFile().mkdirs();
                // FileOutputStream without the append flag truncates an existing file, so each
                // download replaces the previous contents; try-with-resources closes the stream
                // even if write throws.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(data);
                }
                
                // For example, 2048 bytes saved to /data/save.dat emit
                // {"success":true,"path":"/data/save.dat","size":2048}.
                JSONObject json = new JSONObject();
                json.put("success", true);
                json.put("path", savePath);
                json.put("size", data.length);
                emitSignal(signalName, json.toString());
            } else {
                Log.e(TAG, "  Could not extract byte[] from data object");
                // Covers a null result and objects with none of the tried accessors or a matching
                // return type.
                emitSignal("on_error", -1, "Could not extract data from response");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error saving data: " + e.getMessage());
            e.printStackTrace();
            // The message is prefixed so Godot can tell save failures apart from plain SDK errors,
            // which both use on_error.
            emitSignal("on_error", -1, "Failed to save data: " + e.getMessage());
        }
    }
    
    private byte[] readFile(File file) {
        // Any exception while opening or reading returns null instead of throwing, which lets
        // handleDataResultWithSavePath move on to its next strategy.
        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer size comes from file.length() narrowed to int, and is filled by a single
            // read call.
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            return data;
        } catch (Exception e) {
            Log.e(TAG, "Error reading file: " + e.getMessage());
            return null;
        }
    }
}
