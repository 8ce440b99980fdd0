package com.lorroto.entadescan

import com.lorroto.entadescan.models.AppConfig
import com.lorroto.entadescan.models.TransportOrder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityProcessScanPrintSuccessClosure1x1(
    private val activity: MainActivity,
    private val config: AppConfig,
    private val deliveryDate: String,
    private val colliCurrent: Int,
    private val colliTotal: Int,
    private val order: AtomicReference<TransportOrder?>
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = activity.zplPrinter.printLabel(
        printerIp = config.printerIp,
        printerPort = config.printerPort,
        deliveryDate = deliveryDate,
        colliCurrent = colliCurrent,
        colliTotal = colliTotal,
        externalNumber = order.get()!!.externalNumber,
        recipientName = order.get()!!.empfName1,
        transportType = order.get()!!.description,
        logger = activity.logger
    )
}
