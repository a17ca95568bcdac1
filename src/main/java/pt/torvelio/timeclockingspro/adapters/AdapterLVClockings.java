package pt.torvelio.timeclockingspro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.torvelio.timeclockingspro.R;

/**
 * Backs a list of ItemLVClockings. The list is held by reference, so changes to it appear after
 * notifyDataSetChanged.
 */
public class AdapterLVClockings extends BaseAdapter {

	private ArrayList<ItemLVClockings> LVitens;

	private LayoutInflater mInflater;

	public AdapterLVClockings(Context context, ArrayList<ItemLVClockings> itens) {
		//Itens que preencheram o listview
		LVitens = itens;
		//responsavel por pegar o Layout do item.
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Retorna a quantidade de itens
	 *
	 * @return
	 */
	public int getCount() {
		return LVitens.size();
	}

	/**
	 * Retorna o item de acordo com a posicao dele na tela.
	 *
	 * @param position
	 * @return
	 */
	public ItemLVClockings getItem(int position) {
		return LVitens.get(position);
	}

	/**
	 * Retorna a posicao como id
	 *
	 * @param position
	 * @return
	 */
	public long getItemId(int position) {
		// The position is used as the id; ids change when the list is reordered.
		return position;
	}

	/**
	 * Monta a view do item
	 *
	 * @param position
	 *            position do item no adapter
	 * @param view
	 *            layout do item
	 * @param parent
	 * @return
	 */
	public View getView(int position, View view, ViewGroup parent) {
		ItemLVClockings item = LVitens.get(position);
		// A new row is inflated on every call and the recycled view is ignored. Inflating with a
		// null parent drops the root layout params.
		view = mInflater.inflate(R.layout.item_list_view_clockings, null);

		TextView tvHora = view.findViewById(R.id.tvHora);
		TextView tvTipo = view.findViewById(R.id.tvTipo);
		ImageView ivImagemTipo = view.findViewById(R.id.ivImagemTipo);
		ImageView ivImagemTipoMarcacao = view.findViewById(R.id.ivImagemTipoMarcacao);

		tvHora.setText(item.getHora());
		tvTipo.setText(item.getTipo());
		// Both values must be drawable resource ids.
		ivImagemTipo.setImageResource(item.getImagemTipo());
		ivImagemTipoMarcacao.setImageResource(item.getImagemTipoMarcacao());
		return view;
	}
}
