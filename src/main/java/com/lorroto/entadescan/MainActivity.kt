/*
 * Runs an unloading-scan screen. The user enters a tour number; the activity logs in to the
 * configured API, fetches the tour and lists its transport orders. Each scanned SSCC is then
 * matched to an order, a label is printed over the network, and a RECEIVED status is sent through
 * the status updater. Scan progress and per-order status live only in this activity's in-memory
 * sets, and updateShipmentsList derives every row's status from them. Printer, status, storage and
 * update-check work runs in lifecycleScope coroutines on Dispatchers.IO, with toasts and dialogs
 * on the main thread. onResume reloads the status credentials and retries queued status updates.
 */
package com.lorroto.entadescan

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorroto.entadescan.R
import com.lorroto.entadescan.api.ApiClient
import com.lorroto.entadescan.api.StatusUpdater
import com.lorroto.entadescan.config.ConfigManager
import com.lorroto.entadescan.databinding.ActivityMainBinding
import com.lorroto.entadescan.models.ShipmentItem
import com.lorroto.entadescan.models.ShipmentStatus
import com.lorroto.entadescan.models.Tour
import com.lorroto.entadescan.models.TransportOrder
import com.lorroto.entadescan.printer.ZplPrinter
import com.lorroto.entadescan.ui.ShipmentsAdapter
import com.lorroto.entadescan.utils.AppLogger
import com.lorroto.entadescan.utils.CrashHandler
import com.lorroto.entadescan.utils.StorageManager
import com.lorroto.entadescan.utils.UpdateManager
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all state for the current tour itself, so loading another tour or recreating the activity
 * starts with empty scan and status sets.
 */
class MainActivity : AppCompatActivity() {
    
    /**
     * These lateinit fields are assigned in onCreate and initializeComponents; reading one before
     * that throws UninitializedPropertyAccessException, so listeners and coroutines must only be
     * wired after those calls.
     */
    internal lateinit var binding: ActivityMainBinding
    private lateinit var configManager: ConfigManager
    internal lateinit var zplPrinter: ZplPrinter
    internal lateinit var statusUpdater: StatusUpdater
    internal lateinit var storageManager: StorageManager
    internal lateinit var logger: AppLogger
    internal lateinit var updateManager: UpdateManager
    
    private lateinit var shipmentsAdapter: ShipmentsAdapter
    
    /**
     * Stays null until loadTour succeeds. processScan ignores input while it is null, and
     * displayTourInfo and updateShipmentsList do nothing.
     */
    private var currentTour: Tour? = null
    /**
     * Codes accepted during the current tour. It serves both to reject repeated scans and to count
     * scanned colli per order, and loadTour clears it when a new tour arrives.
     */
    private val scannedSscc = mutableSetOf<String>()
    
    // Sets für angekommene, beschädigte und fehlende Sendungen
    private val receivedOrders = mutableSetOf<String>()
    /**
     * These sets are keyed by an order's externalNumber. updateShipmentStatus removes a number
     * from all three before adding it to one. When sets overlap, updateShipmentsList ranks
     * received over damaged over missing.
     */
    private val damagedOrders = mutableSetOf<String>()
    private val missingOrders = mutableSetOf<String>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Setup crash handler
        CrashHandler(this)
        
        // The binding must be inflated and set as content before initializeComponents and setupUI,
        // because both touch its views.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // The order matters. Components come first because setupUI attaches shipmentsAdapter and
        // the listeners use logger, configManager and statusUpdater. Maintenance runs last because
        // it only launches background work.
        initializeComponents()
        setupUI()
        setupEventListeners()
        performMaintenanceTasks()
    }
    
    /**
     * Creates the helpers and pushes the saved status credentials into statusUpdater, so that the
     * first scan or manual change already uses the configured endpoint.
     */
    private fun initializeComponents() {
        configManager = ConfigManager(this)
        logger = AppLogger(this)
        zplPrinter = ZplPrinter()
        // StatusUpdater takes the logger, so the logger must be created on the line above before
        // this constructor runs.
        statusUpdater = StatusUpdater(this, logger)
        storageManager = StorageManager(this)
        updateManager = UpdateManager(this)
        
        // Update status updater with saved configuration
        updateStatusUpdaterConfig()
        
        // ShipmentsAdapter mit Status-Callback
        shipmentsAdapter = ShipmentsAdapter { shipment ->
            showShipmentStatusDialog(shipment)
        }
        
        logger.logInfo("MainActivity started")
    }
    
    /**
     * Cleans up storage on the IO dispatcher, then checks for updates at most once per day. The
     * last check time is stored under last_update_check in the private app_prefs file.
     */
    private fun performMaintenanceTasks() {
        lifecycleScope.launch {
            try {
                // Perform cleanup in background
                val cleanupResult = withContext(Dispatchers.IO) {
                    storageManager.checkAndCleanupStorage()
                }
                
                // The cleanup result is logged only when something was actually removed. A no-op
                // cleanup leaves no log entry.
                if (cleanupResult.cleaned) {
                    logger.logInfo("Storage cleanup: ${cleanupResult.message}")
                }
                
                // Check for updates periodically (once per day)
                val lastUpdateCheck = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .getLong("last_update_check", 0)
                val currentTime = System.currentTimeMillis()
                // The value is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an Int. A
                // missing preference reads as 0, so on a first run the difference is the full
                // epoch time and the check runs.
                val oneDayMs = 24 * 60 * 60 * 1000
                
                // The timestamp is saved right after the check is launched, not after it finishes.
                // checkForUpdatesAsync starts its own coroutine, so a failed or slow check still
                // waits a full day before the next attempt.
                if (currentTime - lastUpdateCheck > oneDayMs) {
                    checkForUpdatesAsync()
                    getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putLong("last_update_check", currentTime)
                        .apply()
                }
                
            } catch (e: Exception) {
                // Any failure in cleanup or preference access is only logged. The screen stays
                // usable and the update check is skipped for this start.
                logger.logError("Error in maintenance tasks: ${e.message}", e)
            }
        }
    }
    
    /**
     * Asks updateManager on the IO dispatcher for update information. A null result means no
     * update, and no dialog is shown.
     */
    private fun checkForUpdatesAsync() {
        lifecycleScope.launch {
            try {
                val updateInfo = withContext(Dispatchers.IO) {
                    updateManager.checkForUpdates()
                }
                
                if (updateInfo != null) {
                    // Switches to the main dispatcher so that the AlertDialog is built and shown
                    // on the UI thread.
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(updateInfo)
                    }
                }
                
            } catch (e: Exception) {
                // Errors from the update check are swallowed after logging, so a network problem
                // never interrupts scanning.
                logger.logError("Error checking for updates: ${e.message}", e)
            }
        }
    }
    
    /**
     * Builds the update prompt from updateInfo. The title and closing sentence depend on
     * isRequired, and the changelog block is included only when the changelog is not empty.
     */
    internal fun showUpdateDialog(updateInfo: UpdateManager.UpdateInfo) {
        val builder = AlertDialog.Builder(this)
            .setTitle(if (updateInfo.isRequired) "Update erforderlich" else "Update verfügbar")
            .setMessage("""
                Neue Version verfügbar: ${updateInfo.versionName}
                
                ${if (updateInfo.changelog.isNotEmpty()) "Änderungen:\n${updateInfo.changelog}\n\n" else ""}
                ${if (updateInfo.isRequired) "Dieses Update ist erforderlich!" else "Möchten Sie jetzt aktualisieren?"}
            """.trimIndent())
            .setPositiveButton("Jetzt aktualisieren") { _, _ ->
                downloadAndInstallUpdate(updateInfo)
            }
        
        // An optional update gets a Später button and stays cancelable. A required one gets no
        // negative button and cannot be dismissed with back or an outside tap, leaving only the
        // download button.
        if (!updateInfo.isRequired) {
            builder.setNegativeButton("Später", null)
        } else {
            builder.setCancelable(false)
        }
        
        builder.show()
    }
    
    /**
     * Shows a non-cancelable progress dialog, downloads the update on the IO dispatcher, then
     * either hands the file to installUpdate or shows the error message. The dialog is dismissed
     * on both paths.
     */
    private fun downloadAndInstallUpdate(updateInfo: UpdateManager.UpdateInfo) {
        val progressDialog = ProgressDialog(this).apply {
            setTitle("Update herunterladen")
            setMessage("Bitte warten...")
            setCancelable(false)
            show()
        }
        
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    updateManager.downloadUpdate(updateInfo)
                }
                
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    // Installation starts only when the download reports success and actually
                    // returned a file. Otherwise the result's message is shown in a long toast.
                    if (result.success && result.apkFile != null) {
                        updateManager.installUpdate(result.apkFile)
                    } else {
                        Toast.makeText(this@MainActivity, "Fehler: ${result.message}", Toast.LENGTH_LONG).show()
                    }
                }
                
            } catch (e: Exception) {
                // Exceptions thrown during the download still dismiss the progress dialog. Without
                // this, the non-cancelable dialog would stay on screen.
                withContext(Dispatchers.Main) {
                    progressDialog.dismiss()
                    Toast.makeText(this@MainActivity, "Fehler beim Download: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * Reads the configuration fresh on every call and passes the status URL, username, password
     * and API key to statusUpdater. It is called at start and in onResume, so edits made in
     * ConfigActivity apply on return.
     */
    private fun updateStatusUpdaterConfig() {
        val config = configManager.loadConfig()
        statusUpdater.updateApiConfig(
            config.statusBaseUrl,
            config.statusUsername,
            config.statusPassword,
            config.statusApiKey
        )
        logger.logInfo("StatusUpdater configuration updated")
    }
    
    /**
     * Attaches the adapter to the list and puts focus on the tour field, so that the first scanner
     * input lands there.
     */
    private fun setupUI() {
        // Setup RecyclerView
        binding.shipmentsRecyclerView.apply {
            // A vertical LinearLayoutManager shows one shipment row per transport order.
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = shipmentsAdapter
        }
        
        // Focus management for scanning
        binding.tourNumberEditText.requestFocus()
        
        // Optimize focus handling for scanning
        binding.tourNumberEditText.setOnTouchListener { _, _ ->
            binding.tourNumberEditText.apply {
                // Touch makes the tour field focusable again. loadTour turns focus off after a
                // successful load, and this is how the user can still type a new tour number
                // afterwards.
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
                requestFocus()
            }
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(binding.tourNumberEditText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            // Returning false leaves the touch unconsumed, so the EditText still handles it
            // normally, for example by placing the cursor.
            false
        }
        
        binding.ssccEditText.setOnTouchListener { _, _ ->
            binding.ssccEditText.apply {
                // Same as the tour field: a touch restores focus and shows the soft keyboard, in
                // case focus was lost between scans.
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
                requestFocus()
            }
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(binding.ssccEditText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
            false
        }
    }
    
    private fun setupEventListeners() {
        // Loading runs only on an explicit button press, never automatically from the tour field.
        binding.loadTourButton.setOnClickListener {
            loadTour()
        }
        
        // Scanner input handling
        binding.ssccEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // This is the keyboard path: the Done action processes the field, and returning
                // true consumes the action so the IME does not handle it further.
                processScan()
                true
            } else {
                false
            }
        }
        
        // Scanner text watcher
        binding.ssccEditText.addTextChangedListener(object : TextWatcher {
            // The two callbacks before and during the change are required by the TextWatcher
            // interface and stay empty; only afterTextChanged reacts.
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Handles scanners that end each code with a newline or carriage return. For "123\r",
            // the text is trimmed to "123" and written back. That write calls this method again,
            // but the new text has no line ending, so it stops. Input of only a line ending is
            // left as is and not scanned.
            override fun afterTextChanged(s: Editable?) {
                // Process scanner input automatically when Enter/newline is detected
                val text = s?.toString() ?: ""
                if (text.endsWith("\n") || text.endsWith("\r")) {
                    val cleanedText = text.trim()
                    if (cleanedText.isNotEmpty()) {
                        // Update the text to remove the newline and process
                        binding.ssccEditText.setText(cleanedText)
                        // Posting delays processScan until the current text change has finished.
                        // processScan then clears the field, which would be risky to do inside the
                        // watcher's own callback.
                        binding.ssccEditText.post {
                            processScan()
                        }
                    }
                }
            }
        })
        
        binding.configButton.setOnClickListener {
            // ConfigActivity, LogsActivity and SyncActivity are opened on top of this screen.
            // Returning from them goes through onResume, which reloads the configuration and
            // redraws the tour.
            startActivity(Intent(this, ConfigActivity::class.java))
        }
        
        binding.showLogsButton.setOnClickListener {
            startActivity(Intent(this, LogsActivity::class.java))
        }
        
        binding.syncStatusButton.setOnClickListener {
            startActivity(Intent(this, SyncActivity::class.java))
        }
    }
    
    private fun loadTour() {
        // A blank or whitespace-only tour number stops here with a hint toast, before any network
        // call is made.
        val tourNumber = binding.tourNumberEditText.text.toString().trim()
        if (tourNumber.isEmpty()) {
            Toast.makeText(this, R.string.enter_tour_number, Toast.LENGTH_SHORT).show()
            return
        }
        
        lifecycleScope.launch {
            try {
                // The configuration and API service are created anew for each load, so changed
                // base URLs or credentials take effect without restarting.
                val config = configManager.loadConfig()
                val api = ApiClient.createApiService(config.baseUrl)
                
                // Login
                logger.logApiCall("${config.baseUrl}/login", "POST")
                val loginResponse = api.login(
                    config.username,
                    config.password,
                    config.organization.toString()
                )
                // A failed login ends the coroutine. currentTour and all scan sets keep their
                // previous values, so an earlier tour stays usable.
                if (!loginResponse.isSuccessful) {
                    logger.logError("Login failed: ${loginResponse.code()}")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }
                
                // A successful response without a body or token is treated exactly like a failed
                // login.
                val token = loginResponse.body()?.accessToken ?: run {
                    logger.logError("Login response missing access token")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, R.string.login_failed, Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }
                
                // Query tour
                val filter = URLEncoder.encode("160026 eq $tourNumber", "UTF-8")
                val url = "${config.baseUrl}/api/WEBAPITOUR/v1/Tour/0?\$filter=$filter"
                logger.logApiCall(url, "GET")
                val tourResponse = api.getTour(
                    "160026 eq $tourNumber",
                    "Bearer $token",
                    config.apiKey
                )
                
                // When several tours match, only the first is used. An empty or missing list
                // counts as not found.
                if (tourResponse.isSuccessful) {
                    val tours = tourResponse.body()?.tours
                    if (!tours.isNullOrEmpty()) {
                        currentTour = tours[0]
                        // All scan state is reset for the new tour. Otherwise, codes and statuses
                        // from the previous tour would affect colli counts and row statuses.
                        scannedSscc.clear()
                        
                        // Clear status sets for new tour
                        receivedOrders.clear()
                        damagedOrders.clear()
                        missingOrders.clear()
                        
                        // UI updates run on the main dispatcher. List and info are drawn first,
                        // then focus moves from the tour field to the SSCC field for scanning.
                        withContext(Dispatchers.Main) {
                            displayTourInfo()
                            updateShipmentsList()
                            Toast.makeText(this@MainActivity, R.string.tour_loaded_success, Toast.LENGTH_SHORT).show()
                            
                            // Blockiere Fokus auf Touren-Nummer-Eingabefeld
                            binding.tourNumberEditText.apply {
                                // With focus disabled, scanner input cannot land in the tour
                                // field. The touch listener in setupUI turns it back on.
                                isFocusable = false
                                isFocusableInTouchMode = false
                                isCursorVisible = false
                            }
                            
                            // Setze Fokus auf SSCC-Eingabefeld mit kurzer Verzögerung
                            binding.ssccEditText.post {
                                // The focus change is queued on the view's message queue, so it
                                // runs after the changes made in this block.
                                binding.ssccEditText.apply {
                                    isFocusable = true
                                    isFocusableInTouchMode = true
                                    isCursorVisible = true
                                    requestFocus()
                                }
                            }
                        }
                        logger.logInfo("Tour $tourNumber loaded successfully")
                    } else {
                        // If the tour is not found, the old tour and its scan state remain in
                        // place.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, R.string.tour_not_found, Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    logger.logError("Tour query failed: ${tourResponse.code()}")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@MainActivity, R.string.tour_not_found, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Network or parsing exceptions end the load with a log entry and a long toast
                // showing the exception message.
                logger.logError("Error loading tour: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    /**
     * Fills the info text from five tour fields through the tour_info_format string resource. For
     * debugging, only the first transport order's recipient, delivery date and description are
     * logged.
     */
    internal fun displayTourInfo() {
        currentTour?.let { tour ->
            val tourInfo = getString(
                R.string.tour_info_format,
                tour.tourNumber,
                tour.startTarget,
                tour.truckLicensePlate,
                tour.driver1Name,
                tour.transportOrderCount
            )
            binding.tourInfoTextView.text = tourInfo
            
            // Log additional tour details for debugging
            if (tour.transportOrders.isNotEmpty()) {
                val order = tour.transportOrders.first()
                // formatDeliveryDate returns null when end is blank, and the log line then shows
                // null as the date.
                val deliveryDate = formatDeliveryDate(order.end)
                val tourLog = """
                    Tour-Info: ${tour.name1}
                    Empfänger: ${order.empfName1}
                    Zustelldatum: $deliveryDate
                    Transportart: ${order.description}
                """.trimIndent()
                logger.logInfo("=== TOUR DETAILS ===")
                logger.logInfo(tourLog)
            }
        }
    }
    
    /**
     * Rebuilds the whole row list from the tour on every call. Each row gets the recipient, the
     * external number, the number of consignment items (not SSCCs) and a status from the sets, in
     * received, damaged, missing order. An order found in none is PENDING.
     */
    internal fun updateShipmentsList() {
        currentTour?.let { tour ->
            val shipments = tour.transportOrders.map { order ->
                // Bestimme Status basierend auf den Sets
                val status = when {
                    receivedOrders.contains(order.externalNumber) -> ShipmentStatus.RECEIVED
                    damagedOrders.contains(order.externalNumber) -> ShipmentStatus.DAMAGED
                    missingOrders.contains(order.externalNumber) -> ShipmentStatus.MISSING
                    else -> ShipmentStatus.PENDING
                }
                
                ShipmentItem(
                    order.empfName1,
                    order.externalNumber,
                    order.consignmentItems.size,
                    status
                )
            }
            shipmentsAdapter.updateShipments(shipments)
        }
    }
    
    /**
     * Handles one scan. It validates the code, finds its order, records it, prints a label and
     * sends a status in the background. It then marks the order received when complete, and
     * refreshes the list and focus.
     */
    internal fun processScan() {
        val sscc = binding.ssccEditText.text.toString().trim()
        // The field is cleared before validation, so every rejected or accepted code still leaves
        // the field empty for the next scan.
        binding.ssccEditText.text.clear() // Clear immediately for next scan
        
        if (sscc.isEmpty()) return
        
        // Without a loaded tour, a scan is dropped silently, with no toast and no log.
        if (currentTour == null) {
            return
        }
        
        // Check if already scanned
        if (scannedSscc.contains(sscc)) {
            // A repeated code is rejected before lookup, so each SSCC is printed and counted once.
            // The user sees the same sscc_not_found toast as for unknown codes; only the log
            // reason differs.
            Toast.makeText(this, getString(R.string.sscc_not_found, sscc), Toast.LENGTH_SHORT).show()
            logger.logScanAction(sscc, false, "Already scanned")
            return
        }
        
        // Find transport order containing this SSCC
        val transportOrder = currentTour!!.transportOrders.find { order ->
            order.consignmentItems.any { item ->
                item.ssccCurrents.any { it.code == sscc }
            }
        }
        
        // A code that belongs to no order in the tour is not added to scannedSscc, so it can be
        // scanned again later.
        if (transportOrder == null) {
            Toast.makeText(this, getString(R.string.sscc_not_found, sscc), Toast.LENGTH_SHORT).show()
            logger.logScanAction(sscc, false, "Not found in tour")
            return
        }
        
        // Mark as scanned
        scannedSscc.add(sscc)
        
        // Check if all packages of this shipment have been scanned
        val allScanned = transportOrder.consignmentItems.all { item ->
            item.ssccCurrents.all { scannedSscc.contains(it.code) }
        }
        
        // Get deliveryDate from current order
        val deliveryDate = formatDeliveryDate(transportOrder.end) ?: zplPrinter.getCurrentDate()
        
        // Calculate colli information
        val totalColli = transportOrder.consignmentItems.sumOf { it.ssccCurrents.size }
        // The counts include the code just added. For an order with two items holding 2 and 1
        // SSCCs, totalColli is 3: the first scan prints 1 of 3, and the third makes allScanned
        // true. The delivery date falls back to the printer's current date when end is blank.
        val scannedColli = transportOrder.consignmentItems.sumOf { item ->
            item.ssccCurrents.count { scannedSscc.contains(it.code) }
        }
        
        // Detailed debug logging
        logger.logInfo("=== LABEL PRINT START ===")
        logger.logInfo("SSCC: $sscc")
        logger.logInfo("Order: ${transportOrder.externalNumber}")
        logger.logInfo("Empfänger: ${transportOrder.empfName1}")
        logger.logInfo("Zustelldatum: $deliveryDate")
        logger.logInfo("Transportart: ${transportOrder.description}")
        logger.logInfo("Colli: $scannedColli of $totalColli scanned")
        
        // Print label in background thread
        val config = configManager.loadConfig()
        // The configuration is read once here and captured by the coroutine, so the printer
        // address used is the one logged on this line.
        logger.logInfo("Printer config: ${config.printerIp}:${config.printerPort}")
        
        logger.logInfo("Attempting to print label for SSCC: $sscc")
        
        // The rest of processScan does not wait for this coroutine. The received mark and the list
        // refresh below happen whether or not printing later succeeds.
        lifecycleScope.launch {
            try {
                val printSuccess = withContext(Dispatchers.IO) {
                    zplPrinter.printLabel(
                        printerIp = config.printerIp,
                        printerPort = config.printerPort,
                        deliveryDate = deliveryDate,
                        colliCurrent = scannedColli,
                        colliTotal = totalColli,
                        externalNumber = transportOrder.externalNumber,
                        recipientName = transportOrder.empfName1,
                        transportType = transportOrder.description,
                        logger = logger
                    )
                }
                
                // The print result is logged together with the printer address before any status
                // handling.
                logger.logPrintAction(config.printerIp, config.printerPort, printSuccess)
                
                // Update status if printing successful
                var statusUpdateSuccess = false
                // A status is sent only after a successful print. If printing fails,
                // statusUpdateSuccess stays false.
                if (printSuccess) {
                    statusUpdateSuccess = withContext(Dispatchers.IO) {
                        // sendStatusUpdate returns a Boolean. In the false case, the user is told
                        // the update was saved for later.
                        statusUpdater.sendStatusUpdate(
                            sscc = sscc,
                            status = ShipmentStatus.RECEIVED,
                            message = "Automatisch gesetzt nach Scan",
                            update = "Entladescan App"
                        )
                    }
                    
                    // Queued updates are pushed only after a live send has just worked, and this
                    // still runs on the IO dispatcher.
                    if (statusUpdateSuccess) {
                        withContext(Dispatchers.IO) {
                            // After successful scan processing, sync any pending updates
                            val syncedCount = statusUpdater.syncPendingUpdates()
                            if (syncedCount > 0) {
                                logger.logInfo("Synchronized $syncedCount pending updates after successful scan")
                            }
                        }
                    }
                }
                
                // Update UI on main thread
                withContext(Dispatchers.Main) {
                    // The else branch is reached only when printing failed, since a failed print
                    // never sets statusUpdateSuccess.
                    when {
                        printSuccess && statusUpdateSuccess -> {
                            // Both print and status update successful
                            Toast.makeText(
                                this@MainActivity,
                                "SSCC $sscc gescannt, gedruckt und Status aktualisiert!",
                                Toast.LENGTH_SHORT
                            ).show()
                            logger.logScanAction(sscc, true, "Scanned, printed and status updated successfully")
                            logger.logInfo("=== LABEL PRINT & STATUS UPDATE SUCCESS ===")
                        }

                        printSuccess && !statusUpdateSuccess -> {
                            // Print successful, status update saved locally
                            Toast.makeText(
                                this@MainActivity,
                                "SSCC $sscc gescannt und gedruckt. Status-Update gespeichert für später.",
                                Toast.LENGTH_SHORT
                            ).show()
                            logger.logScanAction(sscc, true, "Scanned, printed. Status update saved locally")
                            logger.logInfo("=== LABEL PRINT SUCCESS, STATUS UPDATE SAVED LOCALLY ===")
                        }

                        else -> {
                            // Print failed
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.sscc_print_failed, sscc),
                                Toast.LENGTH_SHORT
                            ).show()
                            // The scan is logged as accepted even though printing failed, because
                            // the code is already in scannedSscc and a rescan would be rejected as
                            // a duplicate.
                            logger.logScanAction(sscc, true, "Scanned but print failed")
                            logger.logError("=== LABEL PRINT FAILED ===")
                            logger.logError("SSCC: $sscc")
                            logger.logError("Printer: ${config.printerIp}:${config.printerPort}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception in this block, including ones from the status send or sync, is
                // reported with the print-failed toast.
                logger.logError("Print exception in background thread: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.sscc_print_failed, sscc),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        
        // If all packages of this shipment scanned, mark as received in current sets
        if (allScanned) {
            // Marks the order received only once, with a single completion toast. This adds to
            // receivedOrders without removing the number from the damaged or missing sets.
            if (!receivedOrders.contains(transportOrder.externalNumber)) {
                receivedOrders.add(transportOrder.externalNumber)
                Toast.makeText(this, getString(R.string.shipment_complete, transportOrder.externalNumber), Toast.LENGTH_SHORT).show()
                logger.logInfo("Shipment ${transportOrder.externalNumber} fully received")
            }
        }
        
        // The list refresh runs right away, before the print coroutine finishes.
        updateShipmentsList()
        
        // Clear and refocus for next scan (scanner behavior)
        binding.ssccEditText.post {
            // This runs after the current event, clearing the field again and giving it focus so
            // the next scan lands here.
            binding.ssccEditText.text.clear()
            binding.ssccEditText.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
                requestFocus()
            }
        }
    }
    
    /**
     * Formats delivery date from API to German format (DD.MM.YYYY)
     */
    private fun formatDeliveryDate(dateString: String?): String? {
        // Blank or null input returns null, and processScan then uses the printer's current date.
        if (dateString.isNullOrBlank()) return null
        
        return try {
            // Common API formats to try
            val formats = listOf(
                "yyyy-MM-dd",           // ISO format
                "dd.MM.yyyy",           // German format already
                "dd/MM/yyyy",           // Alternative format
                "yyyy-MM-dd'T'HH:mm:ss", // ISO with time
                "dd.MM.yyyy HH:mm:ss"   // German with time
            )
            
            // The patterns are tried in list order with lenient parsing off, so out-of-range
            // fields such as month 13 fail. DateFormat.parse(String) may stop before the end of
            // the text, so an ISO timestamp with a time part already matches the first pattern.
            for (format in formats) {
                try {
                    val sdf = SimpleDateFormat(format, Locale.GERMAN)
                    sdf.isLenient = false
                    val date = sdf.parse(dateString)
                    if (date != null) {
                        // Any successful parse is printed as day.month.year with dots.
                        return SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date)
                    }
                } catch (e: Exception) {
                    // Try next format
                }
            }
            
            // If no format worked, return the trimmed original string
            dateString.trim()
        } catch (e: Exception) {
            // Only unexpected errors reach this point. Parse failures are caught per pattern, and
            // input matching no pattern returns the trimmed original string.
            logger.logError("Error formatting delivery date: ${e.message}")
            dateString.trim()
        }
    }
    
    // Shipment Status Dialog
    private fun showShipmentStatusDialog(shipment: ShipmentItem) {
        // The option index maps to a status: 0 is received, 1 is damaged, 2 is missing. Any other
        // index would fall back to PENDING.
        val options = arrayOf("Angekommen", "Beschädigt", "Fehlend")
        
        AlertDialog.Builder(this)
            .setTitle("Status ändern: ${shipment.externalNumber}")
            .setItems(options) { _, which ->
                val newStatus = when (which) {
                    0 -> ShipmentStatus.RECEIVED
                    1 -> ShipmentStatus.DAMAGED
                    2 -> ShipmentStatus.MISSING
                    else -> ShipmentStatus.PENDING
                }
                
                // Sendet Status-Update an API, aktualisiert lokale Daten und zeigt Toast an.
                lifecycleScope.launch {
                    // The order's externalNumber is passed as the sscc argument. The local status
                    // is applied whatever the API result, and the toast only says whether it will
                    // be synchronized later.
                    val apiUpdateSuccess = withContext(Dispatchers.IO) {
                        statusUpdater.sendStatusUpdate(
                            sscc = shipment.externalNumber,
                            status = newStatus,
                            message = "Status manuell geändert in App",
                            update = "Entladescan App - Manual"
                        )
                    }
                    // After withContext returns, this runs back on lifecycleScope's main
                    // dispatcher, so it can update the list and show dialogs.
                    updateShipmentStatus(shipment.externalNumber, newStatus)
                    withContext(Dispatchers.Main) {
                        showStatusToast(newStatus, apiUpdateSuccess)
                    }
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }
    
    private fun showStatusToast(newStatus: ShipmentStatus, apiUpdateSuccess: Boolean) {
        // Maps the status to a German label. Any status other than the three listed shows Pending.
        val statusText = when (newStatus) {
            ShipmentStatus.RECEIVED -> "Angekommen"
            ShipmentStatus.DAMAGED -> "Beschädigt"
            ShipmentStatus.MISSING -> "Fehlend"
            else -> "Pending"
        }
        // When the API call failed, the text adds that the change will be synchronized later.
        val message = if (apiUpdateSuccess) "Status geändert zu: $statusText"
        else "Status geändert zu: $statusText (wird später synchronisiert)"
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
    
    // Status anwenden
    internal fun updateShipmentStatus(externalNumber: String, newStatus: ShipmentStatus) {
        // Entferne aus allen Sets
        receivedOrders.remove(externalNumber)
        // Clearing all three sets first makes the new status replace any earlier one. PENDING then
        // leaves the number in no set, so the row shows PENDING.
        damagedOrders.remove(externalNumber)
        missingOrders.remove(externalNumber)
        
        // Füge in entsprechenden Set ein
        when (newStatus) {
            ShipmentStatus.RECEIVED -> receivedOrders.add(externalNumber)
            ShipmentStatus.DAMAGED -> {
                // Every change to DAMAGED adds the number and opens the photo dialog, even if the
                // order was already damaged.
                damagedOrders.add(externalNumber)
                // Zeige Photo-Requirement-Dialog
                showPhotoRequirementDialog(externalNumber)
            }
            ShipmentStatus.MISSING -> missingOrders.add(externalNumber)
            ShipmentStatus.PENDING -> { /* bleibt in keinem Set */ }
        }
        
        // UI aktualisieren
        updateShipmentsList()
        
        logger.logInfo("Shipment $externalNumber status changed to: $newStatus")
    }
    
    // Photo Requirement Dialog for damaged shipments
    private fun showPhotoRequirementDialog(externalNumber: String) {
        // The dialog cannot be dismissed without a choice. Each button shows a toast and logs the
        // order number with the choice made.
        AlertDialog.Builder(this)
            .setTitle("Fotos erforderlich")
            .setMessage("Für beschädigte Sendungen müssen mindestens 2 Fotos gemacht werden.\n\nSendung: $externalNumber")
            .setPositiveButton("Fotos aufnehmen") { _, _ ->
                // TODO: Implement camera functionality
                Toast.makeText(this@MainActivity, "Kamera-Funktionalität wird implementiert", Toast.LENGTH_LONG).show()
                logger.logInfo("Photo requirement acknowledged for damaged shipment: $externalNumber")
            }
            .setNegativeButton("Später") { _, _ ->
                Toast.makeText(this@MainActivity, "Fotos müssen später gemacht werden", Toast.LENGTH_SHORT).show()
                logger.logInfo("Photo requirement deferred for damaged shipment: $externalNumber")
            }
            .setCancelable(false)
            .show()
    }
    
    override fun onResume() {
        super.onResume()
        // Reloads the status credentials, so settings changed in ConfigActivity apply as soon as
        // this screen is visible again.
        updateStatusUpdaterConfig()
        // Redraws the info and list for a loaded tour. With no tour, the screen stays as it is.
        currentTour?.let {
            displayTourInfo()
            updateShipmentsList()
        }
        
        // Try to synchronize any pending updates when app becomes active
        lifecycleScope.launch {
            try {
                val syncedCount = withContext(Dispatchers.IO) {
                    // Retries queued status updates on the IO dispatcher. The returned count is
                    // logged only when above zero.
                    statusUpdater.syncPendingUpdates()
                }
                if (syncedCount > 0) {
                    logger.logInfo("Synchronized $syncedCount pending updates on resume")
                }
            } catch (e: Exception) {
                // A sync failure is only logged, and the queued updates are tried again on the
                // next resume or successful scan.
                logger.logError("Error syncing pending updates on resume: ${e.message}")
            }
        }
    }
}
