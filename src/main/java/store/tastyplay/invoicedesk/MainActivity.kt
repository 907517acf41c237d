/*
 * Runs the invoice screen. On each recomposition it parses every invoice from the book's JSON
 * document, then shows either the list, the open invoice or the help page. Two dialogs sit on top
 * of that: one edits the document's own fields and one edits a line. Each change goes through
 * invoiceUpdate, which rebuilds the whole "invoices" array and saves it to the book. If the stored
 * data fails to parse, the list is empty and every save is refused. PDF export uses a free-use
 * counter kept in the same document, and CSV export is always marked PRO.
 */
package store.tastyplay.invoicedesk

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * The PRO controller is installed before setContent, so it already exists when the composed UI
   * first asks for it. onDestroy removes it before super runs, so the map does not keep a
   * destroyed activity.
   */
  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); ProUi.install(this); setContent(content = MainActivityComposables.activityContent) }
  override fun onDestroy() { ProUi.release(this); super.onDestroy() }
}

// Writes the whole list back; refused when the book is unreadable, locked or full.
// Replaces the invoice with the same id; the result goes to the end of the list.
fun invoiceUpdate(parsed:Result<List<Invoice>>,book:DeskBook,context:Context,invoices:List<Invoice>,invoice:Invoice):Boolean{
    // Removing the invoice by id and then appending it means an edited invoice moves to the end of
    // the list. Editing keeps the count the same; a new id adds one.
    val list=invoices.filter{it.id!=invoice.id}+invoice
    // The size check applies to the list after the change. So with 100 stored invoices, an edit
    // still saves but a new or copied invoice is refused. The result is whatever book.save
    // returns.
    if(!parsed.isFailure&&!book.locked&&list.size<=100)return book.save(book.copy().put("invoices",JSONArray().apply{for(invoice in list)put(invoice.json())}))
    deskToast(context,"Книга недоступна или достигнут лимит 100 документов")
    return false
}

/**
 * Returns a click handler that marks this invoice as selected in the given state.
 */
internal fun invoiceClick(invoice:Invoice,selectedState:MutableState<Invoice?>):()->Unit={selectedState.value=invoice}

/**
 * Shows the number and status on one line, and below it the line count, date and formatted total.
 */
internal fun invoiceContent(invoice:Invoice):@Composable ColumnScope.()->Unit={Column(Modifier.padding(10.dp)){Text("${invoice.number} · ${invoice.status}");Text("${invoice.lines.size} поз. · ${invoice.day} · ${deskMoney(invoice.total())}",style=MaterialTheme.typography.bodySmall)}}

// A line row: Изменить opens it in the line form, Убрать saves the invoice without it.
internal fun invoiceLineContent(item:InvoiceLine,parsed:Result<List<Invoice>>,book:DeskBook,context:Context,invoices:List<Invoice>,current:Invoice,editingLineState:MutableState<InvoiceLine?>):@Composable ColumnScope.()->Unit={
    Column(Modifier.padding(10.dp)){Text(item.name.ifBlank{"Позиция"},style=MaterialTheme.typography.titleSmall);Text("${item.quantity} ${item.unit} × ${item.price} ₽ = ${deskMoney(item.total())}",style=MaterialTheme.typography.bodySmall);Row{TextButton({editingLineState.value=item},content=MainActivityComposables.editLabel);TextButton({invoiceUpdate(parsed,book,context,invoices,current.copy(lines=current.lines-item))},enabled=!book.locked,content=MainActivityComposables.removeLabel)}}
}

/**
 * Builds the first book content: one sample draft dated today with two lines, 1 × 2500 and 2 ×
 * 700, totalling 3900.00. The free PDF counter starts at 0.
 */
fun invoiceSeed():JSONObject{
    val invoice=Invoice(deskId(),"ПРИМЕР-001",LocalDate.now().toString(),"Учебный заказчик","Учебный исполнитель — данные вымышлены","Черновик","Пример коммерческого предложения. Реквизиты и условия впишите сами.",listOf(InvoiceLine(deskId(),"Подготовка макета","1","услуга","2500"),InvoiceLine(deskId(),"Дополнительные правки","2","час","700")))
    return JSONObject().put("schema",1).put("freePdfExports",0).put("invoices",JSONArray().put(invoice.json()))
}

@Composable
fun InvoiceApp() {
    val context=LocalContext.current
    val book=rememberDeskBook(remember{::invoiceSeed})
    val exporter=rememberDeskExporter()
    var openId by remember{mutableStateOf<String?>(null)}
    var about by remember{mutableStateOf(false)}
    var open by remember{mutableStateOf<Invoice?>(null)}
    val lineState=remember{mutableStateOf<InvoiceLine?>(null)}
    var line by lineState
    // Parsing runs again whenever the composable recomposes, straight from book.document. A single
    // unreadable invoice, or more than 100 entries, fails the whole result. Then invoices is empty
    // and invoiceUpdate refuses every save.
    val parsed=runCatching{val array=book.document.getJSONArray("invoices");require(array.length()<=100);(0 until array.length()).map{Invoice.read(array.getJSONObject(it))}}
    val invoices=parsed.getOrDefault(emptyList())
    // If openId is null or matches no stored invoice, current is null and the list is shown
    // instead.
    val current=invoices.firstOrNull{it.id==openId}
    fun update(invoice:Invoice)=invoiceUpdate(parsed,book,context,invoices,invoice)
    // Only opens the document form with a fresh id. Nothing is stored until that form saves. The
    // number is the count plus one, so with 3 invoices it is "4".
    fun create(){open=Invoice(deskId(),(invoices.size+1).toString(),LocalDate.now().toString(),"","","Черновик","",emptyList())}
    DeskLayout("Счёт по делу","Услуги, позиции и собственные документы"){
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),Arrangement.Start,Alignment.Top){
            TextButton({openId=null;about=false},content=MainActivityComposables.documentsLabel)
            TextButton({about=true},content=MainActivityComposables.copyAndHelpLabel)
        }
        // A message from the book takes priority. The corruption text appears only when the book
        // reports no error but parsing failed.
        if(book.error.isNotBlank()||parsed.isFailure)DeskNotice(book.error.ifBlank{"Данные книги повреждены. Сохраните копию; изменения не выполняются."})
        if(about)DeskAbout(book,exporter)else if(current==null){
            // Disabled while the book is locked or its data failed to parse.
            DeskAction("Новый счёт / предложение",!book.locked&&parsed.isSuccess,::create)
            DeskNotice("До трёх сохранённых PDF бесплатно. Повторные PDF и отчёт CSV — PRO. Учебный документ можно изменить или оставить как пример.")
            LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(8.dp)){items(invoices,{it.id}){doc->
                DeskAction("${doc.number} · ${doc.status}",true,{openId=doc.id})
                Text("${doc.lines.size} поз. · ${doc.day} · ${deskMoney(doc.total())}",style=MaterialTheme.typography.bodySmall)
            }}
        }else LazyColumn(Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(7.dp)){
            item{Text("№ ${current.number} · ${current.day}",style=MaterialTheme.typography.headlineSmall)
                DeskNotice("${current.buyer.ifBlank{"Заказчик не указан"}}\n${current.status}\nИтого ${deskMoney(current.total())}")
                DeskAction("Заказчик, реквизиты и оформление"){open=current}
                // Opens the line form with a blank line under a new id. The invoice is saved only
                // when that form succeeds, and the button disables at 200 lines, the limit read
                // enforces.
                DeskAction("Добавить позицию",current.lines.size<200&&!book.locked,{line=InvoiceLine(deskId(),"","1","шт","0")})}
            // Passes in the shared lineState, the same state the line form below reads, together
            // with everything a row needs to save the invoice without one of its lines.
            items(current.lines.size,InvoiceLineKeyAt({it.id},current.lines),InvoiceLineTypeAt(InvoiceLinesNoType,current.lines)){InvoiceLineCard(current.lines,parsed,book,context,invoices,current,lineState)(this,it)}
            item{
                // The counter is read from the book on each composition. With used = 1 the label
                // reads "осталось 2", and from 3 onward it reads PRO and the export is flagged
                // pro.
                val used=book.document.optInt("freePdfExports",0)
                DeskAction("PDF документа · "+(if(used<3)"бесплатно: осталось ${3-used}" else "PRO"),current.lines.isNotEmpty(),{
                    runCatching{
                        val text=listOf("Документ № ${current.number} от ${current.day}","Заказчик: ${current.buyer}","Исполнитель / реквизиты: ${current.seller}","","Позиции:")+current.lines.mapIndexed{index,entry->"${index+1}. ${entry.name} — ${entry.quantity} ${entry.unit} × ${entry.price} ₽ = ${deskMoney(entry.total())}"}+listOf("","Итого: ${deskMoney(current.total())}",current.note,"Условия и реквизиты указаны составителем. НДС, налоги и фискальные чеки приложение не рассчитывает.")
                        val pro=used>=3
                        // Every character outside ASCII letters, digits, underscore and hyphen
                        // becomes a hyphen, and the result is cut to 40 characters. So number
                        // "12/3" gives invoice-12-3.pdf.
                        val name="invoice-"+current.number.replace(Regex("[^a-zA-Z0-9_-]"),"-").take(40)+".pdf"
                        // The free counter grows only once the export is done.
                        exporter(DeskOutput(name,"application/pdf",deskPdf("Счёт / предложение",text)){if(!pro)book.save(book.copy().put("freePdfExports",book.document.optInt("freePdfExports",0)+1))},pro)
                    }.onFailure{deskToast(context,"Не удалось подготовить документ")}
                })
                // Writes a header row and then one row per stored invoice, with the total as a
                // plain decimal string. This export is always passed as pro.
                DeskAction("Отчёт всех документов CSV · PRO"){exporter(DeskOutput("invoices.csv","text/csv",deskCsv(listOf(listOf("Номер","Дата","Заказчик","Статус","Сумма RUB"))+invoices.map{listOf(it.number,it.day,it.buyer,it.status,it.total().toPlainString())})),true)}
                // The copy gets new ids for itself and every line, becomes a draft, and has its
                // number cut to the 60-character limit. It opens only if the save succeeds.
                DeskAction("Независимая копия документа",invoices.size<100,{val copy=current.copy(id=deskId(),number="${current.number}-копия".take(60),status="Черновик",lines=current.lines.map{it.copy(id=deskId())});if(update(copy))openId=copy.id})
                DeskNotice("Статус «Оплачен» отмечается вами вручную. Приложение не принимает деньги по этим счетам и не отправляет документы заказчику.")
            }
        }
    }
    open?.let{document->
        var number by remember(document.id){mutableStateOf(document.number)}
        var day by remember(document.id){mutableStateOf(document.day)}
        var buyer by remember(document.id){mutableStateOf(document.buyer)}
        var seller by remember(document.id){mutableStateOf(document.seller)}
        var note by remember(document.id){mutableStateOf(document.note)}
        var status by remember(document.id){mutableStateOf(document.status)}
        DeskForm("Данные документа",{open=null},{
            // The number is trimmed and cut to 60 characters here, so only a blank number or a bad
            // date can fail the check below. Setting openId after saving is what opens a newly
            // created document.
            val edited=document.copy(number=number.trim().take(60),day=day.trim(),buyer=deskName(buyer),seller=seller.trim(),status=status,note=note.trim())
            // Reading the edited document back validates number and date.
            if(runCatching{Invoice.read(edited.json())}.isFailure)deskToast(context,"Укажите номер и дату ГГГГ-ММ-ДД")
            else if(update(edited)){openId=edited.id;open=null}
        }){
            DeskField("Номер",number,{number=it})
            DeskField("Дата ГГГГ-ММ-ДД",day,{day=it})
            DeskField("Заказчик",buyer,{buyer=it})
            DeskField("Исполнитель и свои реквизиты",seller,{seller=it},false,3)
            DeskField("Условия и примечание",note,{note=it},false,3)
            Row(Modifier.horizontalScroll(rememberScrollState())){for(option in listOf("Черновик","Отправлен","Оплачен"))FilterChip(status==option,{status=option},{Text(option)})}
        }
    }
    line?.let{item->
        var name by remember(item.id){mutableStateOf(item.name)}
        var quantity by remember(item.id){mutableStateOf(item.quantity)}
        var unit by remember(item.id){mutableStateOf(item.unit)}
        var price by remember(item.id){mutableStateOf(item.price)}
        DeskForm("Позиция",{line=null},{
            // Both values go through deskNumber, the same check read applies, and the form saves
            // only when both parse and the name and unit fit the line rules.
            val amount=deskNumber(quantity,true)
            val cost=deskNumber(price)
            if(current!=null&&name.isNotBlank()&&unit.isNotBlank()&&unit.length<=20&&amount!=null&&cost!=null){
                // The line with this id is dropped and the edited one appended, so an edited or
                // new line moves to the end. Quantity and price are stored as the parsed numbers'
                // plain strings.
                if(update(current.copy(lines=current.lines.filter{it.id!=item.id}+item.copy(name=deskName(name),quantity=amount.toPlainString(),unit=unit.trim(),price=cost.toPlainString()))))line=null
            }else deskToast(context,"Проверьте название, единицу, количество и цену")
        }){
            DeskField("Услуга / товар",name,{name=it})
            DeskField("Количество",quantity,{quantity=it},true)
            DeskField("Единица",unit,{unit=it})
            DeskField("Цена за единицу, ₽",price,{price=it},true)
        }
    }
}
